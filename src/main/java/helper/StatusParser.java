package helper;

// Turns a printer's status reply into one status byte.
public class StatusParser {

    private static final int HEAD_UP = 0x01;
    private static final int PAPER_OUT = 0x04;
    private static final int RIBBON_OUT = 0x08;
    private static final int PAUSED = 0x10;

    public static int parse(byte[] reply, PrinterCommand command) {
        if (command != PrinterCommand.ZPL) {
            return reply[0] & 0xFF;
        }
        // ~HS answers with framed text lines: <STX>fields<ETX><CR><LF>
        String[] lines = new String(reply).replace("\u0002", "").replace("\u0003", "").trim().split("\r?\n");
        if (lines.length < 2) {
            return -1;
        }
        String[] first = lines[0].trim().split(",");
        String[] second = lines[1].trim().split(",");
        if (first.length < 3 || second.length < 4) {
            return -1;
        }
        int status = 0;
        if ("1".equals(second[2].trim())) {
            status |= HEAD_UP;
        }
        if ("1".equals(first[1].trim())) {
            status |= PAPER_OUT;
        }
        if ("1".equals(second[3].trim())) {
            status |= RIBBON_OUT;
        }
        if ("1".equals(first[2].trim())) {
            status |= PAUSED;
        }
        return status;
    }
}
