package am.ena.model;

import java.io.Serializable;

/**
 * Meter list item. Only id and color can change after construction. Several constructor values are
 * stored without a getter in this class.
 */
public class Meter implements Serializable {

    private String identId = null;
    private String address = null;
    private String name = null;
    private String contact = null;
    private String extra = null;

    private int id;
    private final String shortName;
    private final int cycle;
    private final String serial;
    private final int pulse;
    private final int digits;
    private final int decimals;

    private final int minReading;
    private final int maxReading;

    private final String region;
    private final String street;
    private final String district;
    private final String city;
    private final String zone;
    private final String postCode;

    private final String feed;
    private final String group;
    private final int pairCount;
    private final int level;

    /**
     * MeterAdapter maps colour codes 1 to 4 to the child_color1 to child_color4 resources.
     */
    private int color;
    /**
     * MeterAdapter uses this for the row icon: 1 hides it, 2 shows a green add icon, and 3 shows a
     * red remove icon.
     */
    private final int taskType;
    private final boolean enabled;

    public Meter(int id, String identId, String address, String name,
                 String contact, String shortName, String serial, String extra,
                 String region, String street, String district, String city, String zone,
                 String postCode, String feed, String group, int minReading, int maxReading,
                 int pairCount, int cycle, int pulse, int digits, int decimals, int level,
                 int color, int taskType, boolean enabled) {
        this.id = id;
        this.identId = identId;
        this.address = address;
        this.name = name;
        this.contact = contact;

        this.shortName = shortName;
        this.serial = serial;
        this.cycle = cycle;
        this.pulse = pulse;
        this.digits = digits;
        this.decimals = decimals;
        this.extra = extra;

        this.region = region;
        this.street = street;
        this.district = district;
        this.city = city;
        this.zone = zone;
        this.postCode = postCode;

        this.feed = feed;
        this.group = group;
        this.minReading = minReading;
        this.maxReading = maxReading;
        this.pairCount = pairCount;

        this.level = level;
        this.color = color;
        this.taskType = taskType;

        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIdentId() {
        return identId;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public int getCycle() {
        return cycle;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * A missing serial reads as an empty string.
     */
    public String getSerial() {
        return serial == null ? "" : serial;
    }

    public int getPulse() {
        return pulse;
    }

    public int getDigits() {
        return digits;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getExtra() {
        return extra;
    }

    public int getColor() {
        return color;
    }

    public int getTaskType() {
        return taskType;
    }

    public String getRegion() {
        return region;
    }

    public String getStreet() {
        return street;
    }

    public String getDistrict() {
        return district;
    }

    public String getCity() {
        return city;
    }

    public String getZone() {
        return zone;
    }

    public String getPostCode() {
        return postCode;
    }

    public String getFeed() {
        return feed;
    }

    public String getGroup() {
        return group;
    }

}
