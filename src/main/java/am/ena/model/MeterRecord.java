package am.ena.model;

import am.ena.smartmeter.MyApp;
import am.ena.utils.Crypto;

import java.io.Serializable;

public class MeterRecord implements Serializable {

    private final int id;
    private final int channel;
    private final String label;
    private String lastValue = null;
    private String currentValue = null;

    private final int tariffOne;
    private final int tariffTwo;
    private final int tariffThree;
    private final int tariffFour;
    private final int tariffFive;

    private final Double rate1;
    private final Double rate2;
    private final Double rate3;
    private final Double rate4;
    private final Double rate5;
    private final Double rate6;
    private final Double rate7;
    private final Double rate8;

    private final String code;
    private final boolean active;
    private final String note;

    public MeterRecord(int id, int channel, String lastValue, String currentValue, String label, String code,
                       String rate_1, String rate_2, String rate_3, String rate_4, String rate_5,
                       String rate_6, String rate_7, String rate_8,
                       int tariffOne, int tariffTwo, int tariffThree, int tariffFour, int tariffFive,
                       boolean active, String note) {
        this.id = id;
        this.channel = channel;
        this.lastValue = lastValue;
        this.currentValue = currentValue;
        this.tariffOne = tariffOne;
        this.tariffTwo = tariffTwo;
        this.code = code;
        this.label = label;
        this.tariffThree = tariffThree;
        this.tariffFour = tariffFour;
        this.tariffFive = tariffFive;
        // Rates arrive encrypted. Each one is decrypted with the app key and parsed as a Double.
        this.rate1 = getDelDecimal(rate_1);
        this.rate2 = getDelDecimal(rate_2);
        this.rate3 = getDelDecimal(rate_3);
        this.rate4 = getDelDecimal(rate_4);
        this.rate5 = getDelDecimal(rate_5);
        this.rate6 = getDelDecimal(rate_6);
        this.rate7 = getDelDecimal(rate_7);
        this.rate8 = getDelDecimal(rate_8);
        this.active = active;
        this.note = note;
    }

    /**
     * Null or empty input, empty plaintext, or any decrypt or parse failure yields null instead of
     * throwing.
     */
    private Double getDelDecimal(String val) {
        Double result = null;

        try {
            // The text is decrypted twice: once for the emptiness check and once for parsing.
            if (val != null
                    && !val.isEmpty()
                    && !Crypto.decrypt(MyApp.settings.getImei(), val).isEmpty())
                result = Double.valueOf(Crypto.decrypt(MyApp.settings.getImei(), val));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public int getId() {
        return id;
    }

    public int getChannel() {
        return channel;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        // A missing last value reads as "0".
        return lastValue == null ? "0" : lastValue;
    }

    public String getFormattedValue() {
        // Values shorter than 20 characters get ".000" appended, so "125" becomes "125.000".
        // currentValue must not be null here.
        if (currentValue.length() < 20)
            return currentValue + ".000";
        return currentValue;
    }

    public String getCode() {
        return code;
    }

    public int getTariffOne() {
        return tariffOne;
    }

    public int getTariffTwo() {
        return tariffTwo;
    }

    public int getTariffThree() {
        return tariffThree;
    }

    public int getTariffFour() {
        return tariffFour;
    }

    public int getTariffFive() {
        return tariffFive;
    }

    public boolean isActive() {
        return active;
    }

    public String getNote() {
        return note;
    }

    public Double getRate1() {
        return rate1;
    }

    public Double getRate2() {
        return rate2;
    }

    public Double getRate3() {
        return rate3;
    }

    public Double getRate4() {
        return rate4;
    }

    public Double getRate5() {
        return rate5;
    }

    public Double getRate6() {
        return rate6;
    }

    public Double getRate7() {
        return rate7;
    }

    public Double getRate8() {
        return rate8;
    }

}
