/*
 * Plain holder for one dialog row's display values: location text, message preview, time of the
 * last message and message count, each read and written through its own getter and setter.
 */
package com.Talrovan.DKB.Dialog;

import java.util.Date;

public class DialogItem {
	private String ip_location;
	private String visit_message;
	private Date last_time;
	private int message_count;
	
	public String getIp_location(){
		return ip_location;		
	}
	public void setIp_location(String ip_location){
		this.ip_location=ip_location;
	}
	public String getVisit_message(){
		return visit_message;
	}
	public void setVisit_message(String visit_message){
		this.visit_message=visit_message;
	}
	public Date getLast_time(){
		return last_time;
	}
	public void setLast_time(Date last_time){
		this.last_time=last_time;
	}
	public int getMessage_count(){
		return message_count;
	}
	public void setMessage_count(int message_count){
		this.message_count=message_count;
	}
}
