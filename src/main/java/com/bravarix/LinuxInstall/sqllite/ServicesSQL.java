package com.bravarix.LinuxInstall.sqllite;

/**
 * One row of table_services: a service name and its enabled flag ("true" or "false").
 */
public class ServicesSQL {
	private int id;
	private String name;
	private String enabled;

	public ServicesSQL() {
	}

	public ServicesSQL(String name, String enabled) {
		this.name = name;
		this.enabled = enabled;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEnabled() {
		return enabled;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}
}
