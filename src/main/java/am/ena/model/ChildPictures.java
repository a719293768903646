package am.ena.model;

public class ChildPictures {

    private final int id;
    private final int actionId;
    private final String code;
    private final byte[] picture1;
    private final byte[] picture2;
    private final byte[] picture3;
    private final byte[] picture4;
    private final byte[] picture5;
    private final byte[] picture6;
    private final byte[] picture7;
    private final byte[] picture8;

    public ChildPictures(int id, int actionId, String code, byte[] picture1, byte[] picture2, byte[] picture3,
                         byte[] picture4, byte[] picture5, byte[] picture6, byte[] picture7, byte[] picture8) {
        this.id = id;
        this.actionId = actionId;
        this.code = code;
        this.picture1 = picture1;
        this.picture2 = picture2;
        this.picture3 = picture3;
        this.picture4 = picture4;
        this.picture5 = picture5;
        this.picture6 = picture6;
        this.picture7 = picture7;
        this.picture8 = picture8;
    }

    public int getId() {
        return id;
    }

    public int getActionId() {
        return actionId;
    }

    public String getCode() {
        return code;
    }

    public byte[] getPicture1() {
        return picture1;
    }

    public byte[] getPicture2() {
        return picture2;
    }

    public byte[] getPicture3() {
        return picture3;
    }

    public byte[] getPicture4() {
        return picture4;
    }

    public byte[] getPicture5() {
        return picture5;
    }

    public byte[] getPicture6() {
        return picture6;
    }

    public byte[] getPicture7() {
        return picture7;
    }

    public byte[] getPicture8() {
        return picture8;
    }
}
