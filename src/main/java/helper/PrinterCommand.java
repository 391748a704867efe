package helper;

// The command language a printer speaks.
public enum PrinterCommand {
    ESC,
    TSC,
    CPCL,
    ZPL
}
