/*
 * Holds the four display strings of one list row, which ModuleAdapter shows.
 */
package com.lorrorio.iQSE_W;

public class Module {
    public String Name, Status, Address, State;

    public Module(String Name, String Status, String Address, String State) {
        this.Name = Name;
        this.Status = Status;
        this.Address = Address;
        this.State = State;
    }
}
