/*
 * Carries one environment's state as seven strings: status, port, error code and message, trace
 * id, a time value and a debug flag. It serves as the value type of EnvStatus's map. Its equals
 * and hashCode cover all seven fields, so two maps with the same keys and field-for-field equal
 * entries compare equal.
 */
package com.melletra.connectonce.agent.dto;

import java.util.Objects;

public class EnvsDTO {
  private String status;
  private String port;
  private String error_code;
  private String error_msg;
  private String trace_id;
  private String data_time;
  /**
   * Stored as text, not a boolean, so values such as true and TRUE are different to equals.
   */
  private String debugmode;

  public String getDebugmode() {
    return debugmode;
  }

  public void setDebugmode(String debugmode) {
    this.debugmode = debugmode;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getPort() {
    return port;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public String getError_code() {
    return error_code;
  }

  public void setError_code(String error_code) {
    this.error_code = error_code;
  }

  public String getError_msg() {
    return error_msg;
  }

  public void setError_msg(String error_msg) {
    this.error_msg = error_msg;
  }

  public String getTrace_id() {
    return trace_id;
  }

  public void setTrace_id(String trace_id) {
    this.trace_id = trace_id;
  }

  public String getData_time() {
    return data_time;
  }

  public void setData_time(String data_time) {
    this.data_time = data_time;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The getClass comparison means a subclass instance is never equal to a plain EnvsDTO.
    if (o == null || getClass() != o.getClass()) return false;
    EnvsDTO envsDTO = (EnvsDTO) o;
    return Objects.equals(status, envsDTO.status) && Objects.equals(port, envsDTO.port) && Objects.equals(error_code, envsDTO.error_code) && Objects.equals(error_msg, envsDTO.error_msg) && Objects.equals(trace_id, envsDTO.trace_id) && Objects.equals(data_time, envsDTO.data_time) && Objects.equals(debugmode, envsDTO.debugmode);
  }

  @Override
  public int hashCode() {
    return Objects.hash(status, port, error_code, error_msg, trace_id, data_time,debugmode);
  }

  @Override
  public String toString() {
    // Prints a brace-less list without the class name, such as status:'up', port:'8080',
    // error_code:'null', ending with debugmode:'null'. Null fields show as 'null'. Inside
    // EnvStatus.toString, this text follows the map key and an equals sign.
    return "status:'" + status + '\'' +
        ", port:'" + port + '\'' +
        ", error_code:'" + error_code + '\'' +
        ", error_msg:'" + error_msg + '\'' +
        ", trace_id:'" + trace_id + '\'' +
        ", data_time:'" + data_time + '\'' +
            ", debugmode:'" + debugmode + '\'';
  }
}
