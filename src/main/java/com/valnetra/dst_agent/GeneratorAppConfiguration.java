/*
 * Holds the agent's YAML configuration as Dropwizard parses it: Jackson maps each top-level key to
 * a field through matching `@JsonProperty` names on both the field and its setter. Dropwizard
 * validates the two `@NotNull` fields, so a file without "authConfiguration" or "dbConnectionPool"
 * is rejected at startup. The numeric unmount and MySQL timing values are plain ints, and the
 * swagger, app and pool sections are public fields that other code can read directly.
 */
package com.valnetra.dst_agent;

import com.valnetra.dst_agent.conf.AppConfiguration;
import com.valnetra.dst_agent.conf.AuthenticationConfiguration;
import com.valnetra.dst_agent.conf.DbConnectionPoolProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.Configuration;
import io.federecio.dropwizard.swagger.SwaggerBundleConfiguration;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneratorAppConfiguration extends Configuration {

    private static final Logger logger = LoggerFactory.getLogger(GeneratorAppConfiguration.class);

    /**
     * Checked by bean validation after parsing, so a missing key fails startup instead of leaving
     * a null.
     */
    @NotNull
    @JsonProperty("authConfiguration")
    private AuthenticationConfiguration authenticationConfiguration;

    /**
     * Public because `AgentApp`'s swagger bundle reads and modifies it directly.
     */
    @JsonProperty("swagger")
    public SwaggerBundleConfiguration swaggerBundleConfiguration;

    @JsonProperty("app")
    public AppConfiguration appConfiguration;

    /**
     * Like every value in the file, it can be given as an environment variable reference, because
     * `AgentApp` wraps the source in a substitutor.
     */
    @JsonProperty("jwtTokenSecret")
    private String jwtTokenSecret;

    /**
     * An absent key leaves this at 0, because ints default to zero and nothing here supplies
     * another default.
     */
    @JsonProperty("attemptsToUnmount")
    private int attemptsToUnmount;

    @JsonProperty("waitPeriodBeforeRetryUnmountSec")
    private int waitPeriodBeforeRetryUnmountSec;

    /**
     * Like the other MySQL keys, it carries a second count in its name, and an absent key also
     * leaves it at 0.
     */
    @JsonProperty("mysqlStartTotalSecBeforeFail")
    private int mysqlStartTotalSecBeforeFail;

    @JsonProperty("mysqlWaitPeriodBetweenProcessCheckSec")
    private int mysqlWaitPeriodBetweenProcessCheckSec;

    @JsonProperty("mysqlStopTotalSecBeforeFail")
    private int mysqlStopTotalSecBeforeFail;

    /**
     * Also validated as non-null, so the pool section must appear in the YAML.
     */
    @NotNull
    @JsonProperty("dbConnectionPool")
    public DbConnectionPoolProperties dbConnectionPoolProperties;


    /**
     * Each setter carries the same JSON name as its field, so Jackson binds the key through the
     * setter.
     */
    @JsonProperty("authConfiguration")
    public void setAuthenticationConfiguration(AuthenticationConfiguration authenticationConfiguration) {
        this.authenticationConfiguration = authenticationConfiguration;
    }

    @JsonProperty("swagger")
    public void setSwaggerBundleConfiguration(SwaggerBundleConfiguration swaggerBundleConfiguration) {
        this.swaggerBundleConfiguration = swaggerBundleConfiguration;
    }

    @JsonProperty("app")
    public void setAppConfiguration(AppConfiguration appConfiguration) {
        this.appConfiguration = appConfiguration;
    }

    @JsonProperty("jwtTokenSecret")
    public void setJwtTokenSecret(String jwtTokenSecret) {
        this.jwtTokenSecret = jwtTokenSecret;
    }

    @JsonProperty("attemptsToUnmount")
    public void setAttemptsToUnmount(int attemptsToUnmount) {
        this.attemptsToUnmount = attemptsToUnmount;
    }

    @JsonProperty("waitPeriodBeforeRetryUnmountSec")
    public void setWaitPeriodBeforeRetryUnmountSec(int waitPeriodBeforeRetryUnmountSec) {
        this.waitPeriodBeforeRetryUnmountSec = waitPeriodBeforeRetryUnmountSec;
    }

    @JsonProperty("mysqlStartTotalSecBeforeFail")
    public void setMysqlStartTotalSecBeforeFail(int mysqlStartTotalSecBeforeFail) {
        this.mysqlStartTotalSecBeforeFail = mysqlStartTotalSecBeforeFail;
    }

    @JsonProperty("mysqlWaitPeriodBetweenProcessCheckSec")
    public void setMysqlWaitPeriodBetweenProcessCheckSec(int mysqlWaitPeriodBetweenProcessCheckSec) {
        this.mysqlWaitPeriodBetweenProcessCheckSec = mysqlWaitPeriodBetweenProcessCheckSec;
    }

    @JsonProperty("mysqlStopTotalSecBeforeFail")
    public void setMysqlStopTotalSecBeforeFail(int mysqlStopTotalSecBeforeFail) {
        this.mysqlStopTotalSecBeforeFail = mysqlStopTotalSecBeforeFail;
    }

    @JsonProperty("dbConnectionPool")
    public void setDbConnectionPoolProperties(DbConnectionPoolProperties dbConnectionPoolProperties) {
        this.dbConnectionPoolProperties = dbConnectionPoolProperties;
    }


    /**
     * Getters expose the parsed values; the public fields can also be read directly.
     */
    public AuthenticationConfiguration getAuthenticationConfiguration() {
        return authenticationConfiguration;
    }

    public SwaggerBundleConfiguration getSwaggerBundleConfiguration() {
        return swaggerBundleConfiguration;
    }

    public AppConfiguration getAppConfiguration() {
        return appConfiguration;
    }

    public String getJwtTokenSecret() {
        return jwtTokenSecret;
    }

    public int getAttemptsToUnmount() {
        return attemptsToUnmount;
    }

    public int getWaitPeriodBeforeRetryUnmountSec() {
        return waitPeriodBeforeRetryUnmountSec;
    }

    public int getMysqlStartTotalSecBeforeFail() {
        return mysqlStartTotalSecBeforeFail;
    }

    public int getMysqlWaitPeriodBetweenProcessCheckSec() {
        return mysqlWaitPeriodBetweenProcessCheckSec;
    }

    public int getMysqlStopTotalSecBeforeFail() {
        return mysqlStopTotalSecBeforeFail;
    }

    public DbConnectionPoolProperties getDbConnectionPoolProperties() {
        return dbConnectionPoolProperties;
    }


    /**
     * Builds the text from the getters and includes every configured field, nested sections shown
     * through their own `toString`.
     */
    @Override
    public String toString() {
        return "GeneratorAppConfiguration(authenticationConfiguration=" + this.getAuthenticationConfiguration() + ", swaggerBundleConfiguration=" + this.getSwaggerBundleConfiguration() + ", appConfiguration=" + this.getAppConfiguration() + ", jwtTokenSecret=" + this.getJwtTokenSecret() + ", attemptsToUnmount=" + this.getAttemptsToUnmount() + ", waitPeriodBeforeRetryUnmountSec=" + this.getWaitPeriodBeforeRetryUnmountSec() + ", mysqlStartTotalSecBeforeFail=" + this.getMysqlStartTotalSecBeforeFail() + ", mysqlWaitPeriodBetweenProcessCheckSec=" + this.getMysqlWaitPeriodBetweenProcessCheckSec() + ", mysqlStopTotalSecBeforeFail=" + this.getMysqlStopTotalSecBeforeFail() + ", dbConnectionPoolProperties=" + this.getDbConnectionPoolProperties() + ")";
    }
}
