/*
 * Holds one firmware record as eight plain string fields: product code and name, version, build,
 * customer code and name, file name and registration date. The constructor fills every field at
 * once, and protected setters let same-package or subclass code replace a field later. The KEY_
 * constants pair one lowercase string key with each field.
 */
package com.selraria.smartuv.net;

public class Firmware {
    /**
     * Each key is spelled exactly like the field it matches, so a code path that maps keyed values
     * onto fields can use the constant instead of a repeated literal.
     */
    public static final String KEY_PRDTCODE = "prdtcode";
    public static final String KEY_PRDTNAME = "prdtname";
    public static final String KEY_VERSION = "version";
    public static final String KEY_BUILD = "build";
    public static final String KEY_CUSTMCODE = "custmcode";
    public static final String KEY_CUSTMNAME = "custmname";
    public static final String KEY_FILENAME = "filename";
    public static final String KEY_REGDT = "regdt";

    private String prdtcode;
    private String prdtname;
    private String version;
    private String build;

    private String custmcode;
    private String custmname;

    private String filename;
    private String regdt;

    /**
     * Stores every argument exactly as given, with no checks, so any field may be null or empty;
     * argument order matters because all eight parameters are Strings, and swapped arguments still
     * compile.
     */
    public Firmware(String prdtcode,String prdtname,String version,String build,String custmcode,String custmname,String filename,String regdt) {
            this.prdtcode = prdtcode;
            this.prdtname = prdtname;
            this.version = version;
            this.build = build;
            this.custmcode = custmcode;
            this.custmname = custmname;
            this.filename = filename;
            this.regdt = regdt;
    }

    /**
     * Protected, so only classes in com.selraria.smartuv.net or subclasses can read or change
     * these fields; version and build are the only fields with public getters.
     */
    protected String getPrdtcode() {
        return prdtcode;
    }

    protected void setPrdtcode(String prdtcode) {
        this.prdtcode = prdtcode;
    }

    protected String getPrdtname() {
        return prdtname;
    }

    protected void setPrdtname(String prdtname) {
        this.prdtname = prdtname;
    }

    /**
     * Returns the raw string as stored; the class does no parsing, so any numeric or ordered
     * comparison of versions is the caller's job.
     */
    public String getVersion() {
        return version;
    }

    public String getBuild() {
        return build;
    }

    protected void setBuild(String build) {
        this.build = build;
    }

    protected void setVersion(String version) {
        this.version = version;
    }

    protected String getCustmcode() {
        return custmcode;
    }

    protected void setCustmcode(String custmcode) {
        this.custmcode = custmcode;
    }

    protected String getCustmname() {
        return custmname;
    }

    protected void setCustmname(String custmname) {
        this.custmname = custmname;
    }

    protected String getFilename() {
        return filename;
    }

    protected void setFilename(String filename) {
        this.filename = filename;
    }

    protected String getRegdt() {
        return regdt;
    }

    protected void setRegdt(String regdt) {
        this.regdt = regdt;
    }
}
