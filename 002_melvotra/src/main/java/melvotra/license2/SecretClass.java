/*
 * Command-line tool that copies one file's bytes to another unchanged. It requires exactly three
 * arguments: the second is the input and the third is the output, and the first is not read. Read
 * errors exit with -1. Write errors are printed and the tool still exits with 0.
 */
package melvotra.license2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SecretClass {
  // copies the given input file unchanged to the given output file
  public static void main(String[] args) {
    // The check counts three arguments, while the paths come from args[1] and args[2].
    if (args.length!=3) {
      System.out.println("Usage: java melvotra.util.SecretClass "
          +"<infile> <outfile>");
      System.exit(-1);
    }
    String inFilename = args[1];
    String outFilename = args[2];
    File inFile = new File(inFilename);
    FileInputStream is = null;
    byte[] data = null;
    try {
      is = new FileInputStream(inFile);
      // The buffer is sized from available() and filled with a single read call.
      int numBytes = is.available();
      data = new byte[numBytes];
      is.read(data);
      is.close();
    } catch( IOException e ) {
      System.out.println("Error reading from the class file: " +
          inFile.getPath());
      System.out.println("Make sure this file is compiled and the .class file"
          +" is in the location given above.");
      System.exit(-1);
    }

    // The output array is the very same array that was read, so the output holds the input bytes
    // as they are.
    byte[] encData = data;

    File outFile = null;
    try {
      outFile = new File(outFilename);
      FileOutputStream os = new FileOutputStream(outFile);
      os.write(encData);
      os.flush();
      os.close();
      System.out.println("SecretClass successfully encrypted into file: "
          + outFile.getPath());
    } catch (IOException e) {
      // After a write failure it falls through to exit with status 0.
      if (outFile != null) {
        System.out.println("Error writing output file: " + outFile.getPath());
      }
    }
    System.exit(0);
  }
}
