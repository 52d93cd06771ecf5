/*
 * A daemon thread that repeatedly calls execute on its handler, passing itself, then sleeps for
 * the interval in milliseconds (default five seconds) until it is interrupted.
 */
package com.calvitro.autorun.model;

public class TaskThread extends Thread {
  long interval = 5*1000;
  AutorunTaskHandler task ;
  public void setInterval(long value){
    interval = value;
  }
  public long getInterval(){return interval;}
  public void setTask(AutorunTaskHandler value){
    task = value;
  }
  public AutorunTaskHandler getTask(){return task;}
  public void run(){
    try{
    // Thread.interrupted clears the flag as it checks it, and an interrupt during sleep ends the
    // loop through the caught exception instead.
    for(;!Thread.interrupted();){
      task.execute(this);
      TaskThread.sleep(interval);
    }
    }catch(InterruptedException e){}
  }
  public boolean cancel(){
    try{
    this.interrupt();
    return this.isInterrupted();
    }catch(Exception e){return false;}
  }
  public TaskThread(long interval,AutorunTaskHandler task){
    this.interval = interval;
    this.task = task;
    this.setDaemon(true);
  }
  public TaskThread(AutorunTaskHandler task){
    this.interval=5*1000;
    this.task = task;
    this.setDaemon(true);
  }
}
