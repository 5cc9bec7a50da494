/*
 * Holds a display text and a value; toString shows only the text.
 */
package com.RenneBex.vespec.RealWORX.storage;

public class Label {
    public String text;
    public String value;

    @Override
    public String toString(){
        return text;
    }
}
