/*
 * Stand-in for the Gprinter SDK's LabelCommand (not served): only the drawer pin FOOT that
 * EscCommand.addGeneratePlus takes (the m of ESC p m t1 t2).
 */
package com.gprinter.command;

public class LabelCommand {
    public enum FOOT {
        F5(1);

        final byte value;

        FOOT(int value) {
            this.value = (byte) value;
        }
    }
}
