/*
 * Holds one stored reading record for a meter: ids, action and task data, a comment, a timestamp,
 * a serial and up to eight numeric indications. The indications arrive as encrypted strings and
 * become Doubles in the constructor, keyed with the IMEI from MyApp.settings. A value that is
 * missing, or that can't be decrypted or parsed, ends up as null. Every other field is kept as
 * passed.
 */
package am.ena.model;

import am.ena.smartmeter.MyApp;
import am.ena.utils.Crypto;

import java.io.Serializable;

public class MeterRecord implements Serializable {

    private final int id;
    private final int actionId;
    private final String comment;
    /**
     * These two are not final but have no setter, so they also stay as passed to the constructor.
     */
    private String meterId = null;
    private String dateTime = null;

    private final int readCount;
    private final int routeId;
    private final int actionType;
    private final int taskType;
    private final int retryNumber;

    /**
     * Each indication may be null, so callers must check before unboxing.
     */
    private final Double indication1;
    private final Double indication2;
    private final Double indication3;
    private final Double indication4;
    private final Double indication5;
    private final Double indication6;
    private final Double indication7;
    private final Double indication8;

    private final String uuid;
    private final boolean onlyPict;
    private final String serial;

    public MeterRecord(int id, int actionId, String meterId, String dateTime, String comment, String uuid,
                       String indication_1, String indication_2, String indication_3, String indication_4,
                       String indication_5, String indication_6, String indication_7, String indication_8,
                       int readCount, int routeId, int actionType, int taskType, int retryNumber,
                       boolean onlyPict, String serial) {
        this.id = id;
        this.actionId = actionId;
        this.meterId = meterId;
        this.dateTime = dateTime;
        this.readCount = readCount;
        this.routeId = routeId;
        this.uuid = uuid;
        this.comment = comment;
        this.actionType = actionType;
        this.taskType = taskType;
        this.retryNumber = retryNumber;
        // Indications arrive encrypted. Each one is decrypted with the app key and parsed as a Double.
        this.indication1 = decryptIndication(indication_1);
        this.indication2 = decryptIndication(indication_2);
        this.indication3 = decryptIndication(indication_3);
        this.indication4 = decryptIndication(indication_4);
        this.indication5 = decryptIndication(indication_5);
        this.indication6 = decryptIndication(indication_6);
        this.indication7 = decryptIndication(indication_7);
        this.indication8 = decryptIndication(indication_8);
        this.onlyPict = onlyPict;
        this.serial = serial;
    }

    /**
     * Returns null for a null or empty input, for an empty decrypted text, and for any exception
     * from decrypting or parsing. For example, a value that decrypts to "12.5" gives 12.5, while
     * one that decrypts to non-numeric text makes Double.valueOf throw NumberFormatException and
     * gives null.
     */
    private Double decryptIndication(String val) {
        Double result = null;

        try {
            // Decryption runs twice, once for the empty check and once for the value, so both
            // calls must give the same text for the same key and input.
            if (val != null
                    && !val.isEmpty()
                    && !Crypto.decrypt(MyApp.settings.getImei(), val).isEmpty())
                result = Double.valueOf(Crypto.decrypt(MyApp.settings.getImei(), val));
        } catch (Exception e) {
            // Only the stack trace is printed, and the caller just sees null.
            e.printStackTrace();
        }

        return result;
    }

    public int getId() {
        return id;
    }

    public int getActionId() {
        return actionId;
    }

    public String getComment() {
        return comment;
    }

    public String getMeterId() {
        // A missing meter id reads as "0".
        return meterId == null ? "0" : meterId;
    }

    public String getDateTime() {
        // Values shorter than 20 characters get ".000" appended, so "125" becomes "125.000".
        // dateTime must not be null here.
        if (dateTime.length() < 20)
            return dateTime + ".000";
        return dateTime;
    }

    public String getUuid() {
        return uuid;
    }

    public int getReadCount() {
        return readCount;
    }

    public int getRouteId() {
        return routeId;
    }

    public int getActionType() {
        return actionType;
    }

    public int getTaskType() {
        return taskType;
    }

    public int getRetryNumber() {
        return retryNumber;
    }

    public boolean isOnlyPict() {
        return onlyPict;
    }

    public String getSerial() {
        return serial;
    }

    public Double getIndication1() {
        return indication1;
    }

    public Double getIndication2() {
        return indication2;
    }

    public Double getIndication3() {
        return indication3;
    }

    public Double getIndication4() {
        return indication4;
    }

    public Double getIndication5() {
        return indication5;
    }

    public Double getIndication6() {
        return indication6;
    }

    public Double getIndication7() {
        return indication7;
    }

    public Double getIndication8() {
        return indication8;
    }

}
