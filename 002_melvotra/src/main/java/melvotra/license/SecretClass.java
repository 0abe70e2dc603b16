/*
 * Copies an input file's bytes unchanged to an output file from the command line, then exits. A
 * success or failure message is printed; despite the wording of the success message, no
 * transformation is applied to the data.
 */
package melvotra.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *  Command-line utility that reads a compiled .class file and writes
 *  its bytes to an output file.
 */

public class SecretClass
{
    public static void main(String args[])
    {
	// Exactly three arguments are required. args[0] is not read, args[1] is the input path and
	// args[2] is the output path.
	if(args.length != 3)
	{
	    System.out.println("Usage: java melvotra.util.SecretClass <infile> <outfile>");
	    System.exit(-1);
	}

	String inFilename = args[1];
	String outFilename = args[2];

	File inFile = new File(inFilename);
	FileInputStream is = null;
	byte data[] = null;

	try
	{
	    is = new FileInputStream(inFile);
	    // The buffer is sized from available() and filled by a single read call.
	    final int numBytes = is.available();
	    data = new byte[numBytes];
	    is.read(data);
	    is.close();
	}
	catch(IOException e)
	{
	    System.out.println("Error reading from the class file: " +
			       inFile.getPath());
	    System.out.println("Make sure this file is compiled and " +
			       "the .class file is in the location given above.");
	    System.exit(-1);
	}

	// encData refers to the same array as data, so the bytes written are exactly the bytes read.
	byte encData[] = data;

	// Write the class data to the output file
	File outFile = null;
	try
	{
	    outFile = new File(outFilename);
	    FileOutputStream os = new FileOutputStream(outFile);

	    os.write(encData);
	    os.flush();
	    os.close();

	    System.out.println("SecretClass successfully encrypted into file: " +
			       outFile.getPath());
	}
	catch(IOException e)
	{
	    // A write failure prints a message, but the process still exits with status 0 below.
	    if(outFile != null)
	    {
		System.out.println("Error writing output file: " +
				   outFile.getPath());
	    }
	}

	System.exit(0);
    }
}
