package am.ena.model;

public class NewSubRecord {

    private final int id;
    private final String meterNumber;
    private final String qrCode;
    private final String comment;
    private final String dateTime;
    private final byte[] photo;

    public NewSubRecord(int id, String meterNumber, String qrCode, String comment, String dateTime, byte[] photo) {
        this.id = id;
        this.meterNumber = meterNumber;
        this.qrCode = qrCode;
        this.comment = comment;
        this.dateTime = dateTime;
        this.photo = photo;
    }

    public int getId() {
        return id;
    }

    public String getMeterNumber() {
        return meterNumber;
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getComment() {
        return comment;
    }

    public String getDateTime() {
        return dateTime;
    }

    public byte[] getPhoto() {
        return photo;
    }
}
