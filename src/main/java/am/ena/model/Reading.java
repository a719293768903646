/*
 * One editable row of a reading screen: a fixed label, edit type, maximum length and decimal
 * count, plus a value and a photo that can be replaced later. ReadingAdapter writes the value back
 * when its field loses focus, and it uses editType, maxLength and decimals to choose input
 * filters.
 */
package am.ena.model;

import android.graphics.Bitmap;

public class Reading {
    private String label = null;
    private String value = null;
    private Bitmap image = null;
    /**
     * The constructor always replaces these -1 defaults.
     */
    private int maxLength = -1;
    private int decimals = -1;
    private final int editType;

    public Reading(String label, String value, Bitmap image, int editType, int maxLength, int decimals) {
        this.label = label;
        this.value = value;
        this.image = image;
        this.maxLength = maxLength;
        this.decimals = decimals;
        this.editType = editType;
    }

    public String getLabel() {
        return label;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public Bitmap getImage() {
        return image;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getEditType() {
        return editType;
    }

    public int getDecimals() {
        return decimals;
    }
}
