/*
 * Holds one agent's reported details as plain strings. These cover host facts such as ip, memory,
 * cpu and versions, the control port and status, installation data, and five groups of
 * per-environment fields whose names end in _prod, _qa, _dev, _test and _mock. The class has only
 * the implicit no-argument constructor, so every field starts null and is filled through its own
 * setter; no value is parsed or checked. equals, hashCode and toString all work over the same 47
 * fields, leaving out cpu and agentInstallEnv. Only getAgentInstallEnv computes anything: while no
 * value is set, it reads the running process's environment on each call.
 */
package com.melletra.connectonce.agent.dto;

import java.util.Objects;

/**
 * Mutable and without any synchronization of its own, so an instance written by one thread and
 * read by another depends on the caller's locking to see complete values.
 */
public class EnvDetailsDTO {
    private String name;
    /**
     * The per-environment fields are interleaved rather than grouped. Each suffix (_prod, _qa,
     * _dev, _test, _mock) has exactly six: status, port, executor, error_code, error_msg and
     * trace_id. Adding an environment means six fields, their accessors, and a place in equals,
     * hashCode and toString.
     */
    private String trace_id_prod;
    private String id;
    private String platform;
    /**
     * Ports are kept as text, so "8080" and "08080" are different values to equals, and nothing
     * checks that a number was given.
     */
    private String port_prod;
    private String executor_prod;
    private String agent_version;
    private String memory;
    private String java_version;
    private String status_prod;
    private String ip;
    private String error_code_prod;
    private String error_msg_prod;
    private String executor_qa;
    private String error_msg_qa;
    private String port_qa;
    private String error_code_qa;
    private String status_qa;
    private String trace_id_qa;
    private String error_msg_dev;
    private String port_dev;
    private String trace_id_dev;
    private String error_code_dev;
    private String status_dev;
    private String executor_dev;
    private String error_code_test;
    private String executor_test;
    private String error_msg_test;
    private String trace_id_test;
    private String status_test;
    private String port_test;
    private String status_mock;
    private String port_mock;
    /**
     * cpu has a getter and setter but is read by none of equals, hashCode or toString. Two objects
     * that differ only in cpu therefore compare equal, hash alike and print the same.
     */
    private String cpu;
    private String error_code_mock;
    private String executor_mock;
    private String error_msg_mock;
    private String trace_id_mock;
    private String controlPort;
    private String controlStatus;
    private String agent_installer_version;
    private String agentInstallationPath;
    private String systlInd;
    private String installationTime;
    /**
     * Held as one string; the class neither splits it into host and container parts nor checks its
     * layout.
     */
    private String hostPort_containerPort_mapping;
    private String free_memory;
    private String agentUpdateTime;
    /**
     * agentInstallEnv is also left out of equals, hashCode and toString. Its getter answers the
     * value set here, and the reading process's own environment while none is set.
     */
    private String agentInstallEnv;
    /**
     * Unlike agentInstallEnv just above it, this field takes part in equals, hashCode and
     * toString.
     */
    private String installation_status;

    // The value set, else read from the environment variable, falling back to the system property
    // of the same name.
    public String getAgentInstallEnv() {
        // A set value wins even when the environment variable also exists, and in that case no
        // lookup is made at all.
        if (null != agentInstallEnv) {
            return agentInstallEnv;
        }
        // Nothing is cached: each call reads again, so a system property set later in the process
        // changes what the next call returns.
        try {
            // System.getenv returns null only when the variable is undefined. A defined but empty
            // variable comes back as the empty string and ends the search, so the system property
            // is consulted only when the variable is absent.
            String agentEnv = System.getenv("AGENT_RUNNING_ENVIRONMENT");
            if (null == agentEnv) {
                // Example: field null, variable unset, property set to X gives X; with neither
                // defined, the method returns null.
                agentEnv = System.getProperty("AGENT_RUNNING_ENVIRONMENT");
            }
            return agentEnv;
        } catch (Exception e) {
            return null;
        }
    }

    public String getInstallation_status() {
        return installation_status;
    }

    public void setInstallation_status(String installation_status) {
        this.installation_status = installation_status;
    }

    /**
     * The value stored here is what getAgentInstallEnv answers from then on.
     */
    public void setAgentInstallEnv(String agentInstallEnv) {
        // Passing null here does not pin the answer to null; the getter falls back to the
        // environment lookup again.
        this.agentInstallEnv = agentInstallEnv;
    }

    /**
     * Times are kept as strings, so ordering or comparing them depends entirely on the format
     * callers write.
     */
    public String getInstallationTime() {
        return installationTime;
    }

    public void setInstallationTime(String installationTime) {
        this.installationTime = installationTime;
    }

    public String getCpu() {
        return cpu;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public String getAgentInstallationPath() {
        return agentInstallationPath;
    }

    public void setAgentInstallationPath(String agentInstallationPath) {
        this.agentInstallationPath = agentInstallationPath;
    }

    public String getAgent_installer_version() {
        return agent_installer_version;
    }

    public void setAgent_installer_version(String agent_installer_version) {
        this.agent_installer_version = agent_installer_version;
    }

    public String getSystlInd() {
        return systlInd;
    }

    public void setSystlInd(String systlInd) {
        this.systlInd = systlInd;
    }

    /**
     * Returned exactly as set; no list of allowed status values is enforced here or in the setter.
     */
    public String getStatus_prod() {
        return status_prod;
    }

    public void setStatus_prod(String status_prod) {
        this.status_prod = status_prod;
    }

    public String getStatus_qa() {
        return status_qa;
    }

    public void setStatus_qa(String status_qa) {
        this.status_qa = status_qa;
    }

    public String getStatus_dev() {
        return status_dev;
    }

    public void setStatus_dev(String status_dev) {
        this.status_dev = status_dev;
    }

    public String getStatus_test() {
        return status_test;
    }

    public void setStatus_test(String status_test) {
        this.status_test = status_test;
    }


    public String getStatus_mock() {
        return status_mock;
    }

    public void setStatus_mock(String status_mock) {
        this.status_mock = status_mock;
    }

    public String getControlPort() {
        return controlPort;
    }

    public void setControlPort(String controlPort) {
        this.controlPort = controlPort;
    }

    public String getControlStatus() {
        return controlStatus;
    }

    public void setControlStatus(String controlStatus) {
        this.controlStatus = controlStatus;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getTrace_id_prod() {
        return trace_id_prod;
    }

    public void setTrace_id_prod(String trace_id_prod) {
        this.trace_id_prod = trace_id_prod;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPort_prod() {
        return port_prod;
    }

    public void setPort_prod(String port_prod) {
        this.port_prod = port_prod;
    }


    public String getExecutor_prod() {
        return executor_prod;
    }

    public void setExecutor_prod(String executor_prod) {
        this.executor_prod = executor_prod;
    }


    public String getAgent_version() {
        return agent_version;
    }

    public void setAgent_version(String agent_version) {
        this.agent_version = agent_version;
    }


    /**
     * memory and free_memory are separate strings; nothing here derives one from the other or
     * checks their units.
     */
    public String getMemory() {
        return memory;
    }

    public void setMemory(String memory) {
        this.memory = memory;
    }

    public String getJava_version() {
        return java_version;
    }

    public void setJava_version(String java_version) {
        this.java_version = java_version;
    }


    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getError_code_prod() {
        return error_code_prod;
    }

    public void setError_code_prod(String error_code_prod) {
        this.error_code_prod = error_code_prod;
    }

    public String getError_msg_prod() {
        return error_msg_prod;
    }

    public void setError_msg_prod(String error_msg_prod) {
        this.error_msg_prod = error_msg_prod;
    }

    public String getExecutor_qa() {
        return executor_qa;
    }

    public void setExecutor_qa(String executor_qa) {
        this.executor_qa = executor_qa;
    }

    public String getError_msg_qa() {
        return error_msg_qa;
    }

    public void setError_msg_qa(String error_msg_qa) {
        this.error_msg_qa = error_msg_qa;
    }

    public String getPort_qa() {
        return port_qa;
    }

    public void setPort_qa(String port_qa) {
        this.port_qa = port_qa;
    }

    public String getError_code_qa() {
        return error_code_qa;
    }

    public void setError_code_qa(String error_code_qa) {
        this.error_code_qa = error_code_qa;
    }

    public String getTrace_id_qa() {
        return trace_id_qa;
    }

    public void setTrace_id_qa(String trace_id_qa) {
        this.trace_id_qa = trace_id_qa;
    }

    public String getError_msg_dev() {
        return error_msg_dev;
    }

    public void setError_msg_dev(String error_msg_dev) {
        this.error_msg_dev = error_msg_dev;
    }

    public String getPort_dev() {
        return port_dev;
    }

    public void setPort_dev(String port_dev) {
        this.port_dev = port_dev;
    }

    public String getTrace_id_dev() {
        return trace_id_dev;
    }

    public void setTrace_id_dev(String trace_id_dev) {
        this.trace_id_dev = trace_id_dev;
    }

    public String getError_code_dev() {
        return error_code_dev;
    }

    public void setError_code_dev(String error_code_dev) {
        this.error_code_dev = error_code_dev;
    }

    public String getExecutor_dev() {
        return executor_dev;
    }

    public void setExecutor_dev(String executor_dev) {
        this.executor_dev = executor_dev;
    }

    public String getError_code_test() {
        return error_code_test;
    }

    public void setError_code_test(String error_code_test) {
        this.error_code_test = error_code_test;
    }

    public String getExecutor_test() {
        return executor_test;
    }

    public void setExecutor_test(String executor_test) {
        this.executor_test = executor_test;
    }

    public String getError_msg_test() {
        return error_msg_test;
    }

    public void setError_msg_test(String error_msg_test) {
        this.error_msg_test = error_msg_test;
    }

    public String getTrace_id_test() {
        return trace_id_test;
    }

    public void setTrace_id_test(String trace_id_test) {
        this.trace_id_test = trace_id_test;
    }

    public String getPort_test() {
        return port_test;
    }

    public void setPort_test(String port_test) {
        this.port_test = port_test;
    }

    public String getPort_mock() {
        return port_mock;
    }

    public void setPort_mock(String port_mock) {
        this.port_mock = port_mock;
    }

    public String getError_code_mock() {
        return error_code_mock;
    }

    public void setError_code_mock(String error_code_mock) {
        this.error_code_mock = error_code_mock;
    }

    public String getExecutor_mock() {
        return executor_mock;
    }

    public void setExecutor_mock(String executor_mock) {
        this.executor_mock = executor_mock;
    }

    public String getError_msg_mock() {
        return error_msg_mock;
    }

    public void setError_msg_mock(String error_msg_mock) {
        this.error_msg_mock = error_msg_mock;
    }

    public String getTrace_id_mock() {
        return trace_id_mock;
    }

    public void setTrace_id_mock(String trace_id_mock) {
        this.trace_id_mock = trace_id_mock;
    }

    public String getHostPort_containerPort_mapping() {
        return hostPort_containerPort_mapping;
    }

    public void setHostPort_containerPort_mapping(String hostPort_containerPort_mapping) {
        this.hostPort_containerPort_mapping = hostPort_containerPort_mapping;
    }

    public String getFree_memory() {
        return free_memory;
    }

    public void setFree_memory(String free_memory) {
        this.free_memory = free_memory;
    }

    public String getAgentUpdateTime() {
        return agentUpdateTime;
    }

    public void setAgentUpdateTime(String agentUpdateTime) {
        this.agentUpdateTime = agentUpdateTime;
    }

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals a plain
     * EnvDetailsDTO even with identical fields, which keeps the relation symmetric.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EnvDetailsDTO that = (EnvDetailsDTO) o;
        // Objects.equals treats two nulls as equal and otherwise uses String.equals, which is
        // exact and case-sensitive: port_prod "8080" against "8080 " is unequal. The chain stops
        // at the first mismatching field. agentInstallEnv is compared neither as a field nor
        // through its getter, so differing environments never change the result.
        return Objects.equals(name, that.name) && Objects.equals(trace_id_prod, that.trace_id_prod) && Objects.equals(id, that.id) && Objects.equals(platform, that.platform) && Objects.equals(port_prod, that.port_prod) && Objects.equals(executor_prod, that.executor_prod) && Objects.equals(agent_version, that.agent_version) && Objects.equals(memory, that.memory) && Objects.equals(java_version, that.java_version) && Objects.equals(status_prod, that.status_prod) && Objects.equals(ip, that.ip) && Objects.equals(error_code_prod, that.error_code_prod) && Objects.equals(error_msg_prod, that.error_msg_prod) && Objects.equals(executor_qa, that.executor_qa) && Objects.equals(error_msg_qa, that.error_msg_qa) && Objects.equals(port_qa, that.port_qa) && Objects.equals(error_code_qa, that.error_code_qa) && Objects.equals(status_qa, that.status_qa) && Objects.equals(trace_id_qa, that.trace_id_qa) && Objects.equals(error_msg_dev, that.error_msg_dev) && Objects.equals(port_dev, that.port_dev) && Objects.equals(trace_id_dev, that.trace_id_dev) && Objects.equals(error_code_dev, that.error_code_dev) && Objects.equals(status_dev, that.status_dev) && Objects.equals(executor_dev, that.executor_dev) && Objects.equals(error_code_test, that.error_code_test) && Objects.equals(executor_test, that.executor_test) && Objects.equals(error_msg_test, that.error_msg_test) && Objects.equals(trace_id_test, that.trace_id_test) && Objects.equals(status_test, that.status_test) && Objects.equals(port_test, that.port_test) && Objects.equals(status_mock, that.status_mock) && Objects.equals(port_mock, that.port_mock) && Objects.equals(error_code_mock, that.error_code_mock) && Objects.equals(executor_mock, that.executor_mock) && Objects.equals(error_msg_mock, that.error_msg_mock) && Objects.equals(trace_id_mock, that.trace_id_mock) && Objects.equals(controlPort, that.controlPort) && Objects.equals(controlStatus, that.controlStatus) && Objects.equals(agent_installer_version, that.agent_installer_version) && Objects.equals(agentInstallationPath, that.agentInstallationPath) && Objects.equals(systlInd, that.systlInd) && Objects.equals(hostPort_containerPort_mapping, that.hostPort_containerPort_mapping) && Objects.equals(agentUpdateTime, that.agentUpdateTime) && Objects.equals(free_memory, that.free_memory) && Objects.equals(installation_status, that.installation_status) && Objects.equals(installationTime, that.installationTime);
    }

    /**
     * Hashes the same 47 fields that equals compares, in a slightly different order. Since both
     * use one field set, equal objects always produce equal hashes.
     */
    @Override
    public int hashCode() {
        // Objects.hash starts at 1 and, for each field, multiplies by 31 and adds that field's
        // hash, with null adding 0. Every field is mutable, so changing one after the object is
        // placed in a HashSet or used as a HashMap key leaves it under its old hash, and lookups
        // miss it.
        return Objects.hash(name, trace_id_prod, id, platform, port_prod, executor_prod, agent_version, memory, java_version, status_prod, ip, error_code_prod, error_msg_prod, executor_qa, error_msg_qa, port_qa, error_code_qa, status_qa, trace_id_qa, error_msg_dev, port_dev, trace_id_dev, error_code_dev, status_dev, executor_dev, error_code_test, executor_test, error_msg_test, trace_id_test, status_test, port_test, status_mock, port_mock, error_code_mock, executor_mock, error_msg_mock, trace_id_mock, controlPort, controlStatus,agent_installer_version,agentInstallationPath,systlInd,hostPort_containerPort_mapping,free_memory,agentUpdateTime,installation_status,installationTime);
    }

    /**
     * Lists the same fields as equals, each as name='value'. A null field prints as 'null' inside
     * quotes, so it cannot be told apart from the text null.
     */
    @Override
    public String toString() {
        // Example: with only name set to a, the output begins EnvDetailsDTO{name='a',
        // trace_id_prod='null', id='null' and ends installationTime='null'}.
        return "EnvDetailsDTO{" +
                "name='" + name + '\'' +
                ", trace_id_prod='" + trace_id_prod + '\'' +
                ", id='" + id + '\'' +
                ", platform='" + platform + '\'' +
                ", port_prod='" + port_prod + '\'' +
                ", executor_prod='" + executor_prod + '\'' +
                ", agent_version='" + agent_version + '\'' +
                ", memory='" + memory + '\'' +
                ", java_version='" + java_version + '\'' +
                ", status_prod='" + status_prod + '\'' +
                ", ip='" + ip + '\'' +
                ", error_code_prod='" + error_code_prod + '\'' +
                ", error_msg_prod='" + error_msg_prod + '\'' +
                ", executor_qa='" + executor_qa + '\'' +
                ", error_msg_qa='" + error_msg_qa + '\'' +
                ", port_qa='" + port_qa + '\'' +
                ", error_code_qa='" + error_code_qa + '\'' +
                ", status_qa='" + status_qa + '\'' +
                ", trace_id_qa='" + trace_id_qa + '\'' +
                ", error_msg_dev='" + error_msg_dev + '\'' +
                ", port_dev='" + port_dev + '\'' +
                ", trace_id_dev='" + trace_id_dev + '\'' +
                ", error_code_dev='" + error_code_dev + '\'' +
                ", status_dev='" + status_dev + '\'' +
                ", executor_dev='" + executor_dev + '\'' +
                ", error_code_test='" + error_code_test + '\'' +
                ", executor_test='" + executor_test + '\'' +
                ", error_msg_test='" + error_msg_test + '\'' +
                ", trace_id_test='" + trace_id_test + '\'' +
                ", status_test='" + status_test + '\'' +
                ", port_test='" + port_test + '\'' +
                ", status_mock='" + status_mock + '\'' +
                ", port_mock='" + port_mock + '\'' +
                ", error_code_mock='" + error_code_mock + '\'' +
                ", executor_mock='" + executor_mock + '\'' +
                ", error_msg_mock='" + error_msg_mock + '\'' +
                ", trace_id_mock='" + trace_id_mock + '\'' +
                ", controlPort='" + controlPort + '\'' +
                ", controlStatus='" + controlStatus + '\'' +
                ", agent_installer_version='" + agent_installer_version + '\'' +
                ", agentInstallationPath='" + agentInstallationPath + '\'' +
                ", systlInd='" + systlInd + '\'' +
                ", hostPort_containerPort_mapping='" + hostPort_containerPort_mapping + '\'' +
                ", free_memory='" + free_memory + '\'' +
                ", agentUpdateTime='" + agentUpdateTime + '\'' +
                ", installation_status='" + installation_status + '\'' +
                ", installationTime='" + installationTime + '\'' +
                '}';
    }
}
