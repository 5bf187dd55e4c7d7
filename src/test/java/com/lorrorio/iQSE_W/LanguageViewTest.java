/*
 * Checks the language screen and the tables it loads from assets/language. Tapping German must
 * switch V's texts and the main screen's labels, and each of 14 rows must load its own table that
 * answers every English code. A Korean device locale must pick kr at the first start. table reads
 * an asset into a map that the tests compare V.GetString with; the default locale is saved at
 * construction and restored after each test, since setDefault changes it for the whole JVM.
 */
package com.lorrorio.iQSE_W;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LanguageViewTest {
    private Phone phone;
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(locale);
        if (phone != null) phone.close();
    }

    /** A table's texts by code, as the asset holds them. */
    private Map<String, String> table(String language) throws Exception {
        Map<String, String> texts = new LinkedHashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(phone.app.getAssets().open(
                "language/iQSE_lang_" + language + ".txt"), StandardCharsets.UTF_8))) {
            // Each line is a five-character code, one separator character, then the text; a line
            // shorter than six characters would throw.
            for (String line; (line = in.readLine()) != null; ) texts.put(line.substring(0, 5), line.substring(6));
        }
        return texts;
    }

    @Test
    public void tappingDeutschSwitchesTheTextsAndTheMainScreenFollows() throws Exception {
        phone = Phone.launch();
        Phone.tap(phone.main.findViewById(R.id.LanguageImage));
        LanguageView view = phone.open(LanguageView.class);
        Phone.tap(view.findViewById(R.id.Langde));
        assertTrue(view.isFinishing());

        Map<String, String> german = table("de");
        assertEquals(german.get("T0214"), V.GetString("T0214"));
        // The test gives the main window focus again, as when the language screen closes, and the
        // main screen then shows its labels in the new language.
        phone.main.onWindowFocusChanged(true);
        assertEquals(german.get("T0401"), ((TextView) phone.main.findViewById(R.id.SetupWizardText)).getText().toString());
        assertEquals(german.get("T0301"), ((TextView) phone.main.findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void everyTableAnswersEveryCodeOfTheEnglishTable() throws Exception {
        phone = new Phone(true);
        Set<String> loaded = new HashSet<>();
        for (int i = 0; i < 14; i++) {
            LanguageView view = Robolectric.buildActivity(LanguageView.class).setup().get();
            LinearLayout rows = (LinearLayout) view.findViewById(R.id.Lang0).getParent();
            // Children 1 to 14 of the rows' layout are tapped; child 0 is not.
            Phone.tap(rows.getChildAt(i + 1));
            loaded.add(V.Language);
            for (String code : table("en").keySet())
                assertFalse(V.Language + " " + code, V.GetString(code).isEmpty());
        }
        // 14 distinct V.Language values show that each row loaded a different table.
        assertEquals(14, loaded.size());
    }

    @Test
    public void theDeviceLocalePicksTheLanguageAtTheFirstStart() throws Exception {
        Locale.setDefault(Locale.KOREAN);
        phone = Phone.launch();
        assertEquals("kr", V.Language);
        assertEquals(table("kr").get("T0401"), ((TextView) phone.main.findViewById(R.id.SetupWizardText)).getText().toString());
    }
}
