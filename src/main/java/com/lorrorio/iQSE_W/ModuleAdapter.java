package com.lorrorio.iQSE_W;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ModuleAdapter extends ArrayAdapter<Module> {
    public ModuleAdapter(Context context, ArrayList<Module> modules) {
        // Resource id 0 is passed because getView inflates device_name itself and never uses a
        // default layout.
        super(context, 0, modules);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Получить данные для данной позиции
        Module module = getItem(position);
        // Если нет существующего View, раздуваем новый, иначе используем его повторно
        if (convertView == null) {
            // attachToRoot is false because the list adds the row to parent itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.device_name, parent, false);
        }
        // Find view
        TextView name = convertView.findViewById(R.id.text1);
        // Rows are recycled, so all four fields are set on every call; skipping one would leave
        // another module's value showing.
        TextView status = convertView.findViewById(R.id.text2);
        TextView address = convertView.findViewById(R.id.text3);
        TextView state = convertView.findViewById(R.id.state);
        // populate data into the template view using the data object
        name.setText(module.Name);
        status.setText(module.Status);
        address.setText(module.Address);
        state.setText(module.State);

        // Return the completed view to render on screen
        return convertView;
    }
}
