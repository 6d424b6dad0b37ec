/*
 * Stand-in for the core SDK's remote config row: one variable, from the server (data_status 2)
 * or from the defaults (data_status 1).
 */
package com.reyun.solar.engine.db;

public class RemoteConfigInfo {
    public String name;
    public int type;
    public Object value;
    public int data_status;
    public int source;
    public String group_id;
    public String entity_id;
    public int status;
    public String subject_name;
    public String subject_value;
}
