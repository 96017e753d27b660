/*
 * Holds an instrument name together with the Str array passed in.
 */
package com.fenletec.smarttuner;

public class InstrumentInfo {
    public String Name;
    public Str Strings[];

    public InstrumentInfo(String name, Str strings[]) {
        Name = name;
        Strings = strings;
    }
}
