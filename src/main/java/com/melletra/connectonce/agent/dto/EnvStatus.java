/*
 * Bundles one agent id and a free-memory string with a map from string keys to EnvsDTO entries.
 * equals and hashCode cover all three fields, comparing the map entry by entry through
 * EnvsDTO.equals.
 */
package com.melletra.connectonce.agent.dto;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class EnvStatus {
  /**
   * Starts as an empty HashMap, so a fresh object returns an empty map rather than null. The
   * getter hands back this same map, so entries a caller adds land here; the setter swaps in the
   * caller's map, null included.
   */
  private Map<String, EnvsDTO> agent_envs = new HashMap<>();
  private String agent_id;
  private String free_memory;

  public String getAgent_id() {
    return agent_id;
  }

  public void setAgent_id(String agent_id) {
    this.agent_id = agent_id;
  }

  public Map<String, EnvsDTO> getAgent_envs() {
    return agent_envs;
  }

  public void setAgent_envs(Map<String, EnvsDTO> agent_envs) {
    this.agent_envs = agent_envs;
  }

  public String getFree_memory() {
    return free_memory;
  }

  public void setFree_memory(String free_memory) {
    this.free_memory = free_memory;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    EnvStatus envStatus = (EnvStatus) o;
    return Objects.equals(agent_envs, envStatus.agent_envs) && Objects.equals(agent_id, envStatus.agent_id) && Objects.equals(free_memory, envStatus.free_memory);
  }

  @Override
  public int hashCode() {
    return Objects.hash(agent_envs, agent_id, free_memory);
  }

  @Override
  public String toString() {
    return "EnvStatus{" +
        "agent_envs=" + agent_envs +
        ", agent_id='" + agent_id + '\'' +
        ", free_memory='" + free_memory + '\'' +
        '}';
  }
}
