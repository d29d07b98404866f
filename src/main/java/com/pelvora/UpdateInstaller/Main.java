/*
 * Swaps an application jar for a newer one and relaunches it. After checking that both paths
 * exist, it retries deleting the old jar for up to 30 seconds, moves the new jar onto the old
 * path, then runs it with an "updated" argument.
 */
package com.pelvora.UpdateInstaller;

import java.io.File;
import java.io.IOException;

public class Main {

  public static void main(String[] args) {
    if (args.length != 2) {
      System.out.println("This program should be used like this: updater.jar /path/to/app.jar /path/to/new_app.jar\n"
          + "Once app.jar has stopped running, it will be deleted, new_app.jar will be renamed app.jar, and then the new app.jar will be run.");
      return;
    }
    
    File old_app = new File(args[0]);
    File new_app = new File(args[1]);
    
    if (!old_app.exists()) {
      System.out.println("Old file doesn't exist!");
      return;
    }
    if (!new_app.exists()) {
      System.out.println("New file doesn't exist!");
      return;
    }
    
    // Keep retrying the delete until the running app releases the old jar
    long startTime = System.currentTimeMillis();
    // delete() returns false while the file can't be removed, so this polls every 500 ms; an
    // interrupt only prints a trace and polling continues.
    while (!old_app.delete())
    {
      if (System.currentTimeMillis() - startTime > 30000) {
        System.out.println("Timed out (30 seconds)");
        return;
      }
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    
    // The old jar is already gone here, so a failed rename leaves nothing at that path.
    if (!new_app.renameTo(old_app)) {
      System.out.println("Unable to rename " + new_app.getAbsolutePath() + " to " + old_app.getAbsolutePath() + " (and old file has been deleted, sorry)");
      return;
    }

    // The started process is not waited on; main returns right after.
    ProcessBuilder pb = new ProcessBuilder("java", "-jar", old_app.getAbsolutePath(), "updated");
    try {
      pb.start();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
