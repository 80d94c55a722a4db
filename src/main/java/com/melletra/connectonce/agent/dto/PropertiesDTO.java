/*
 * Carries the four JDBC settings of one service as plain strings, read from its properties file or
 * sent to update it.
 */
package com.melletra.connectonce.agent.dto;

/**
 * JDBC settings of a service: System.Jdbc.Driver, Url, Username and Password of its file.
 */
public class PropertiesDTO {
  private String driver;
  private String url;
  private String username;
  /**
   * Kept as a plain string and may be empty, as the tests send it.
   */
  private String password;

  public String getDriver() {
    return driver;
  }

  public void setDriver(String driver) {
    this.driver = driver;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
