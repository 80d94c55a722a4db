/*
 * Wraps one SQL text as received in a request body; nothing here checks it.
 */
package com.melletra.connectonce.agent.dto;

/**
 * The SQL to run on the data set.
 */
public class QueryDTO {
  private String query;

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }
}
