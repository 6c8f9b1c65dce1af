package com.gprinter.utils;

/**
 * The command sets a printer may speak: receipts (ESC), labels (TSC) and CPCL.
 */
public enum Command {
    /**
     * Tests index values() by ordinal, so this order must stay as it is.
     */
    ESC,
    TSC,
    CPCL
}
