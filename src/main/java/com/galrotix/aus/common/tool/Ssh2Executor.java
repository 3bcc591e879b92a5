/*
 * Runs shell commands on a remote host over SSH with password login, using the ch.ethz.ssh2
 * library. An instance opens and authenticates one Connection in its constructor, runs each
 * execute call in a new Session on it, and releases it in close. executeSshCmd instead opens, uses
 * and closes a connection for a single command. The two report differently: execute returns null
 * on any failure or stderr text and true for empty output, while executeSshCmd only logs stderr
 * and returns null for empty output.
 */
package com.galrotix.aus.common.tool;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class Ssh2Executor implements Closeable {
	public static Logger  logger = Logger.getLogger(Ssh2Executor.class);
	private Connection conn   = null;
	
	public Ssh2Executor(String hostname, String username, String password) {
		init(hostname, username, password);
	}
	
	/**
	 * Failed authentication and IOException are only logged. The constructor never throws, so
	 * problems first show up in execute, which then returns null.
	 */
	private void init(String hostname, String username, String password) {
		conn = new Connection(hostname);
		try {
			conn.connect();
			boolean isconn = conn.authenticateWithPassword(username, password);
			if (!isconn) {
				logger.error("UserName or Passwd is not right. UserName:" + username);
			} else {
				logger.info("Build SSH Connection Successfully!");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String execute(String cmd) {
		StringBuilder buf = new StringBuilder();
		StringBuilder bufStderr = new StringBuilder();
		Session ssh = null;
		try {
			ssh = conn.openSession();
			ssh.execCommand(cmd);// 执行命令
			// read output
			InputStream stdout = new StreamGobbler(ssh.getStdout());
			InputStream stderr = new StreamGobbler(ssh.getStderr());
			BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));
			BufferedReader stderrReader = new BufferedReader(new InputStreamReader(stderr));
			
			in: while (true) {
				String line = stdoutReader.readLine();
				if (line == null)
					break in;
				buf.append(line)
						.append("\n");
			}
			in: while (true) {
				String line = stderrReader.readLine();
				if (line == null)
					break in;
				bufStderr.append(line)
						.append("\n");
			}
			stdoutReader.close();
			stderrReader.close();
			stdout.close();
			stderr.close();
		} catch (IOException | IllegalStateException e) {
			// no connection, or the session could not be opened or run: the command failed
			e.printStackTrace();
			return null;
		} finally {
			if (ssh != null)
				ssh.close();
		}
		// Any stderr text makes the call return null even when stdout has output, for example a
		// command that prints a warning and succeeds.
		if (bufStderr.length() > 0)
			return null;
		// Trimming drops the last \n. Empty stdout returns the text true, so a quiet success
		// differs from the null of a failure.
		return buf.length() > 0 ? buf.toString()
				.trim() : Boolean.TRUE.toString();
	}
	
	@Override
	public void close() throws IOException {
		if (conn != null)
			conn.close();
	}
	
	/**
	 * Opens a fresh connection for each call and closes it in finally, also after a failed login
	 * returns null.
	 */
	public static String executeSshCmd(String hostname, String username, String password, String cmd) {
		StringBuilder buf = new StringBuilder();
		Connection conn = new Connection(hostname);
		Session ssh = null;
		try {
			// Connect接口对创建的Connection进行连接
			conn.connect();
			boolean isconn = conn.authenticateWithPassword(username, password);// 连接接口，使用用户和密码的方式进行连接
			if (!isconn) {
				// authenticateWithPublicKey接口来实现公钥身份认证
				logger.error("UserName or Passwd is not right.");
				return null;
			} else {
				logger.info("Build SSH Connection Successfully!");
				ssh = conn.openSession();
				
				ssh.execCommand(cmd);// 执行命令
				// read output
				InputStream stdout = new StreamGobbler(ssh.getStdout());
				InputStream stderr = new StreamGobbler(ssh.getStderr());
				BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));
				BufferedReader stderrReader = new BufferedReader(new InputStreamReader(stderr));
				in: while (true) {
					String line = stdoutReader.readLine();
					if (line == null)
						break in;
					buf.append(line)
							.append("\n");
				}
				in: while (true) {
					String line = stderrReader.readLine();
					if (line == null)
						break in;
					logger.error(line);
				}
				stdoutReader.close();
				stderrReader.close();
				stdout.close();
				stderr.close();
			}
		} catch (IOException e) {
			// Prints the error and falls through, returning whatever stdout was read before it.
			e.printStackTrace();
		} finally {
			if (ssh != null)
				ssh.close();
			conn.close();
		}
		String rs = buf.toString()
				.trim();
		// Blank output, a failed command with only stderr and a failed login all return null.
		if (!"".equals(rs))
			return rs;
		return null;
	}
	
	public static void main(String[] args) {
		String rs = Ssh2Executor.executeSshCmd("10.0.31.188", "root", "<password>", " ls dfsfd");
		System.out.println(rs);
		try (Ssh2Executor exe = new Ssh2Executor("10.0.31.188", "root", "<password>");) {
			System.out.println(exe.execute("ls /"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
