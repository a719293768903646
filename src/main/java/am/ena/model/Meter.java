/*
 * Holds one meter as listed on the meter screen: identity and address text, model and serial,
 * reading layout values, route data, four cuc and four caxs strings, and a status and task type
 * that MeterAdapter turns into a row colour and icon. Every field is a String, an int or a
 * boolean, so instances go through Java serialization as they are.
 */
package am.ena.model;

import java.io.Serializable;

/**
 * Meter list item. Only id and status can change after construction. Several constructor values are
 * stored without a getter in this class.
 */
public class Meter implements Serializable {

    /**
     * The constructor always replaces these null initializers, so the fields hold whatever the
     * caller passed, null included.
     */
    private String identId = null;
    private String address = null;
    private String name = null;
    private String dateTime = null;
    private String routeName = null;

    private int id;
    private final String meterModel;
    private final int readCount;
    private final String serial;
    private final int beforeDot;
    private final int afterDot;
    private final int routeId;

    private final int gorc;
    private final int routeOrder;

    private final String cucC1;
    private final String cucG1;
    private final String cucC2;
    private final String cucG2;
    private final String caxsC1;
    private final String caxsG1;

    private final String caxsC2;
    private final String caxsG2;
    private final int changePer;
    private final int meterOrder;

    /**
     * MeterAdapter colours statuses 1 to 4 with the child_color1 to child_color4 resources.
     */
    private int status;
    private final int taskType;
    private final boolean onlyPict;

    /**
     * Parameters do not follow the field order, and long runs share a type: identId through caxsG2
     * are fifteen Strings and gorc through taskType are ten ints. A swapped argument therefore
     * compiles without error, and callers must match this exact order.
     */
    public Meter(int id, String identId, String address, String name,
                 String dateTime, String meterModel, String serial, String routeName,
                 String cucC1, String cucG1, String cucC2, String cucG2, String caxsC1,
                 String caxsG1, String caxsC2, String caxsG2, int gorc, int routeOrder,
                 int changePer, int readCount, int beforeDot, int afterDot, int routeId,
                 int meterOrder, int status, int taskType, boolean onlyPict) {
        this.id = id;
        this.identId = identId;
        this.address = address;
        this.name = name;
        this.dateTime = dateTime;

        this.meterModel = meterModel;
        this.serial = serial;
        this.readCount = readCount;
        this.beforeDot = beforeDot;
        this.afterDot = afterDot;
        this.routeId = routeId;
        this.routeName = routeName;

        this.cucC1 = cucC1;
        this.cucG1 = cucG1;
        this.cucC2 = cucC2;
        this.cucG2 = cucG2;
        this.caxsC1 = caxsC1;
        this.caxsG1 = caxsG1;

        this.caxsC2 = caxsC2;
        this.caxsG2 = caxsG2;
        this.gorc = gorc;
        this.routeOrder = routeOrder;
        this.changePer = changePer;

        this.meterOrder = meterOrder;
        this.status = status;
        this.taskType = taskType;

        this.onlyPict = onlyPict;
    }

    public int getId() {
        return id;
    }

    /**
     * Changes only the stored id. Nothing else in the object is derived from it.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getIdentId() {
        return identId;
    }

    /**
     * MeterAdapter reads the status on every getView, so a new value shows once the list redraws,
     * for example after notifyDataSetChanged.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public int getReadCount() {
        return readCount;
    }

    public String getMeterModel() {
        return meterModel;
    }

    /**
     * Unlike the other String getters, this one never returns null.
     */
    public String getSerial() {
        return serial == null ? "" : serial;
    }

    public int getBeforeDot() {
        return beforeDot;
    }

    public int getAfterDot() {
        return afterDot;
    }

    public boolean isOnlyPict() {
        return onlyPict;
    }

    public String getRouteName() {
        return routeName;
    }

    public int getStatus() {
        return status;
    }

    public int getTaskType() {
        return taskType;
    }

    public String getCucC1() {
        return cucC1;
    }

    public String getCucG1() {
        return cucG1;
    }

    public String getCucC2() {
        return cucC2;
    }

    public String getCucG2() {
        return cucG2;
    }

    public String getCaxsC1() {
        return caxsC1;
    }

    public String getCaxsG1() {
        return caxsG1;
    }

    public String getCaxsC2() {
        return caxsC2;
    }

    public String getCaxsG2() {
        return caxsG2;
    }

}
