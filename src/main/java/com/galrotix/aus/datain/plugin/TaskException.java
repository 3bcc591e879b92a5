/*
 * Checked exception carrying only a message, declared by collect().
 */
package com.galrotix.aus.datain.plugin;

public class TaskException extends Exception{

	private static final long serialVersionUID = 1L;

	public TaskException(String message) {
		super(message);
	}
	
	
}
