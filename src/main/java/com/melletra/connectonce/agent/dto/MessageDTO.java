/*
 * Carries an outcome as a status string plus a payload of any type, such as rows or an error
 * message.
 */
package com.melletra.connectonce.agent.dto;

/**
 * Answer of the agent's calls: a status and the data that goes with it.
 */
public class MessageDTO {
  private String status;
  private Object data;

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public Object getData() {
    return data;
  }

  public void setData(Object data) {
    this.data = data;
  }
}
