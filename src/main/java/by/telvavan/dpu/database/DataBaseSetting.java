/*
 * Holds database connection settings read from JSON by Jackson and turns them into a JDBC URL for
 * either PostgreSQL or SQLite. The boxed flags and string fields stay null until set, so
 * getJdbcPath, isEmptyData and equals can tell "absent" from "false" or a value. getJdbcPath
 * chooses PostgreSQL only when useExternalPg is true and otherwise falls back to SQLite, whatever
 * useExternalSqLite holds.
 */
package by.telvavan.dpu.database;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Unknown JSON keys are ignored, so settings with extra fields still load.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataBaseSetting {
    private String host;
    /**
     * Kept as text and joined into the URL as written, so "5432" yields ":5432".
     */
    private String port;
    private String userName;
    private String password;
    private String pgSchemaName;
    /**
     * Boxed so null can mean "not given"; isEmptyData and equals rely on that difference.
     */
    private Boolean useExternalSqLite;
    private Boolean useExternalPg;
    private String pgDatabase;

    /**
     * Reads either a "database" or a "sqliteFilePath" key into this field.
     */
    @JsonAlias({"database", "sqliteFilePath"})
    private String sqliteFilePath;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * A flag left null counts as false.
     */
    public boolean isUseExternalSqLite() {
        return useExternalSqLite != null && useExternalSqLite;
    }

    /**
     * Takes a primitive, so the flag is never null after this call.
     */
    public void setUseExternalSqLite(boolean useExternalSqLite) {
        this.useExternalSqLite = useExternalSqLite;
    }

    public boolean isUseExternalPg() {
        return useExternalPg != null && useExternalPg;
    }

    /**
     * Unlike the SQLite setter, this takes a Boolean, so passing null puts the flag back to unset.
     */
    public void setUseExternalPg(Boolean useExternalPg) {
        this.useExternalPg = useExternalPg;
    }

    public String getPgDatabase() {
        return pgDatabase;
    }

    public void setPgDatabase(String pgDatabase) {
        this.pgDatabase = pgDatabase;
    }

    public String getSqliteFilePath() {
        return sqliteFilePath;
    }

    public void setSqliteFilePath(String sqliteFilePath) {
        this.sqliteFilePath = sqliteFilePath;
    }

    public String getPgSchemaName() {
        return pgSchemaName;
    }

    public void setPgSchemaName(String pgSchemaName) {
        this.pgSchemaName = pgSchemaName;
    }

    /**
     * Derived value, kept out of JSON output.
     */
    @JsonIgnore
    public String getJdbcPath() {
        if (isUseExternalPg())
            return "jdbc:postgresql://" + host + ":" + port + "/" + pgDatabase
                    + (StringUtils.isBlank(pgSchemaName) ? "" : "?currentSchema=" + pgSchemaName);
        else
            return "jdbc:sqlite:" + sqliteFilePath;
    }

    /**
     * Settings read from "{}" leave every field null, so this returns true for them.
     */
    @JsonIgnore
    public boolean isEmptyData(){
        // True only when every field is null; an empty string counts as set.
        return Stream.of(new Serializable[]{host, port, pgDatabase, sqliteFilePath, pgSchemaName, userName,
                password, useExternalSqLite, useExternalPg}).allMatch(Objects::isNull);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means a subclass instance never equals a plain DataBaseSetting.
        if (o == null || getClass() != o.getClass()) return false;
        DataBaseSetting that = (DataBaseSetting) o;
        // Compares the boxed flags directly, so a null flag and a false flag make two settings
        // unequal even though both read as false.
        return Objects.equals(host, that.host) &&
                Objects.equals(port, that.port) &&
                Objects.equals(pgSchemaName, that.pgSchemaName) &&
                Objects.equals(userName, that.userName) &&
                Objects.equals(sqliteFilePath, that.sqliteFilePath) &&
                Objects.equals(pgDatabase, that.pgDatabase) &&
                Objects.equals(password, that.password) &&
                Objects.equals(useExternalSqLite, that.useExternalSqLite) &&
                Objects.equals(useExternalPg, that.useExternalPg);
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields compared in equals, so equal settings still hash equally.
        return Objects.hash(host, pgSchemaName, port, userName, password, useExternalSqLite, useExternalPg);
    }

}
