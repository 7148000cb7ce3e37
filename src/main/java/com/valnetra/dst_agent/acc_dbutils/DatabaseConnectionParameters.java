/*
 * Holds the connection settings for one database. Instances are created only through the nested
 * Builder, whose build() checks host, port and username before copying the values into a new
 * object. Lombok supplies the getters. Wallet name and directory can still be set after building.
 */
package com.valnetra.dst_agent.acc_dbutils;

import java.io.File;

import lombok.Getter;

@Getter
public class DatabaseConnectionParameters {
	protected DatabaseType type;
	protected String host;
	protected int port;
	protected String dbName;
	protected String username;
	/**
	 * The empty default means a built instance has a non-null password unless setPassword(null)
	 * was called.
	 */
	protected String password = "";
	protected String wallet;
	protected String customProperty;
	private String walletName;
	private File walletDir;
	
	/**
	 * Private, so outside code has to use Builder. The nested Builder can still call it, both as
	 * its superclass constructor and in build().
	 */
	private DatabaseConnectionParameters() {
		
	}

	public void setWalletName(String walletName) {
		this.walletName = walletName;
	}

	public void setWalletDir(File walletDir) {
		this.walletDir = walletDir;
	}

	/**
	 * Extends DatabaseConnectionParameters only to reuse its fields. build() returns a fresh instance, so later
	 * builder calls leave built objects unchanged.
	 */
	public static class Builder extends DatabaseConnectionParameters {

		public Builder(DatabaseType type) {
			this.type = type;
		}
		public Builder setHost(String host) {
			this.host = host;
			return this;
		}
		public Builder setPort(int port) {
			this.port = port;
			return this;
		}
		public Builder setDbName(String dbName) {
			this.dbName = dbName;
			return this;
		}
		public Builder setUsername(String username) {
			this.username = username;
			return this;
		}
		public Builder setPassword(String password) {
			this.password = password;
			return this;
		}
		/**
		 * The wallet is kept only for ORACLE builders. For any other type the argument is dropped
		 * and wallet stays null.
		 */
		public Builder setWallet(String wallet) {
			if(this.type == DatabaseType.ORACLE) {
				this.wallet = wallet;	
			}
			return this;
		}
		public Builder setCustomProperty(String customProperty) {
			this.customProperty = customProperty;
			return this;
		}

		/**
		 * Rejects an empty host or username and any port of zero or less. dbName and password are
		 * not checked. walletName and walletDir are not copied, so they stay null on the result
		 * until their setters are called.
		 */
		public DatabaseConnectionParameters build() {
			if(StringUtils.isEmpty(host)) {
				throw new IllegalArgumentException("host cannot be empty");
			}
			if(port <=0) {
				throw new IllegalArgumentException("port must be greater than 0");
			}
			if(StringUtils.isEmpty(username)) {
				throw new IllegalArgumentException("username cannot be empty");
			}
			DatabaseConnectionParameters database = new DatabaseConnectionParameters();
			database.type = this.type;
			database.host = this.host;
			database.port = this.port;
			database.dbName = this.dbName;
			database.username = this.username;
			database.password = this.password;
			database.wallet = this.wallet;
			database.customProperty = this.customProperty;
			return database;
		}

	}

}
