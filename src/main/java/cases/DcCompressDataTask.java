/*
 * Runs a queued task that recompresses one DICOM file of a study in place. parseArguments turns
 * the -s, -f, -t, -o, -g and -u options into properties. runCommand reads them, builds the convert
 * tool's command line and has the tool write to a dot-prefixed temporary file beside the source.
 * When the tool exits with 0 and that file exists, runCommand atomically moves it over the
 * original, puts back the original's access and modification times and starts re-registration of
 * the file. getResources tells the scheduler which system resources to reserve, adding memory only
 * for files Helper flags as needing it.
 */
package cases;

import imagemed.dicom.RegisterDicomFile;
import imagemed.imsession.IMEnvBase;
import imagemed.repohandler.Repository;
import imagemed.repohandler.RepositoryHandler;
import imagemed.taskd.IMScript;
import imagemed.taskd.IMScriptContext;
import imagemed.util.GetOpt;
import imagemed.util.Helper;
import imagemed.util.RunCommandResult;
import imagemed.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This script converts a DICOM file of a study to a compressed transfer syntax
 * using the external convert tool.
 */
public class DcCompressDataTask extends IMScript
{
    /**
     * Temporary names begin with this dot and carry the suffix below, followed by a millisecond
     * time and a counter, e.g. ".img1_TMPFL.<millis>.<counter>", so the output lands in the study
     * directory next to the source.
     */
    private static final String TEMPFILE_PREFIX = ".";
    private static final String TEMPFILE_POSTFIX = "_TMPFL";
    /**
     * Files whose names start with this prefix get the "+s" option in place of the compression
     * type, override rule and gain rate.
     */
    private static final String SRT_FILE_PREFIX = "SRt";
    /**
     * Resolved once, when the class loads, from the UTILS_HOME environment value.
     */
    private static final String CONVERT_TOOL_PATH = IMEnvBase.getEnv("UTILS_HOME") + "/bin/convert";
    
    @Override
	protected boolean parseArguments(String[] argv, Properties prpArgs)
    {
        if (argv == null) return false;

    	boolean bReturn = true;
        GetOpt go;
        try {
            // Each of the six options takes a value; an unknown option letter or a GetOpt error
            // makes the result false, while options read before it are still stored.
            go = new GetOpt(argv, "s:f:t:o:g:u:");
            String opt = null;
            while (null != (opt = go.getNextOption())) {
                if ("s".equals(opt)) {
                    prpArgs.setProperty("study", go.getArgument());
                } else if ("f".equals(opt)) {
                	prpArgs.setProperty("fileName", go.getArgument());
                } else if ("t".equals(opt)) {
                	prpArgs.setProperty("compType", go.getArgument());
                } else if ("o".equals(opt)) {
                	prpArgs.setProperty("overrideRule", go.getArgument());
                } else if ("g".equals(opt)) {
                	prpArgs.setProperty("gainRate", go.getArgument());
                } else if ("u".equals(opt)) {
                    prpArgs.setProperty("userId", go.getArgument());
                } else {
                    bReturn = false;
                }
            }
            if (0 != go.getError()) {
                bReturn = false;
            }
        } catch (Throwable th) {
        	Helper.defaultCatch(th);
        	bReturn = false;
        }
        
        return bReturn;
    }	
	
	@Override
	protected int runCommand(Properties prpArgs, int retry, IMScriptContext taskContext)
	{
        Syslog s = new Syslog("compress",0,IMEnvBase.getEnv("LOG_FACILITY"));
		String study = prpArgs.getProperty("study");
		String fileName = prpArgs.getProperty("fileName");
    	String directoryPathString = RepositoryHandler.getLocation(Repository.DICOM, study);
    	String compressionType = prpArgs.getProperty("compType");
    	String overrideRule = prpArgs.getProperty("overrideRule");
    	String gainRate = prpArgs.getProperty("gainRate");
    	String userId = prpArgs.getProperty("userId");
    	
		s.syslog(6,"Compress task processing started for "+study+"/"+fileName);

    	ArrayList<String> command = new ArrayList<String>(16);
        String filePathString = directoryPathString + File.separator + fileName;        
        // The current millisecond time and the Helper.getCounter value are appended to the
        // temporary name.
        String tmpFileName = TEMPFILE_PREFIX + fileName + TEMPFILE_POSTFIX + "." + System.currentTimeMillis() + "." + Helper.getCounter();
        String tmpFilePathString = directoryPathString + File.separator + tmpFileName;
        
        command.add(CONVERT_TOOL_PATH);
        command.add("+c");
        if (fileName.startsWith(SRT_FILE_PREFIX)) {
        	command.add("+s");
        } else {
        	// Type and override rule are passed through as separate arguments; a gain rate of "0"
        	// leaves out the "+gr" pair, while e.g. "5" appends "+gr", "5".
        	command.add(compressionType); // compr. type
        	command.add(overrideRule);
        	if (!"0".equals(gainRate)) {
        		command.add("+gr");
        		command.add(gainRate);
        	}
        }
        
        // cleanup existing file (probably left from the previous execution attempt):
        Path tmpFilePath = Paths.get(tmpFilePathString);
        try {
			Files.deleteIfExists(tmpFilePath);
		} catch (IOException e) {
		}
        
        // The tool takes the source path and then the destination path, after all options.
        command.add(filePathString);
        command.add(tmpFilePathString);

        Helper.DEBUG("DcCompressData::compress() command: "+String.join(" ", command));        

        // store the file date/time and restore it after the compression is done
		Path sourcePath = Paths.get(filePathString);
        FileTime lastMod = null;
        FileTime lastAcc = null;
        
		try {
			// Times are read before conversion so they can be put back on the replaced file. A
			// missing source ends the task with 0. Any other IOException is logged, leaves both
			// times null and conversion still runs without restoring them.
			BasicFileAttributes attrs = Files.readAttributes(sourcePath, BasicFileAttributes.class);
			lastMod = attrs.lastModifiedTime();
	        lastAcc = attrs.lastAccessTime();
		} catch (NoSuchFileException ex) {
        	// this is the case when the user deletes the study after the compress task has been queued... it's OK
			s.syslog(6,"Compress task processing finished (the study not exists) for study: "+study);
			return 0;
		} catch (IOException e1) {
			Helper.defaultCatch(e1);
		}

		// run the command:
		RunCommandResult res = Helper.runCommandEx(command.toArray(new String[command.size()]), null);
        
        // A non-zero exit code logs the tool's output and error streams and returns 1.
        if (res.getExitCode() == 0) {
        	// Exit code 0 with no temporary file returns 0 and leaves the original untouched.
        	if (Files.exists(tmpFilePath)) { // the converter produced a compressed copy that replaces the original
	     		try {
		     		try {
						// Source and temporary file share a directory; REPLACE_EXISTING lets the
						// atomic move overwrite the original.
						Files.move(tmpFilePath, Paths.get(filePathString), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE );
						// restore the file date/time after the compression is done
						if (lastAcc != null) {
							// sourcePath names the same path the move just wrote, so the saved
							// times land on the compressed content.
							Files.setAttribute( sourcePath, "lastAccessTime", lastAcc );
						}
						if (lastMod != null) {
							Files.setLastModifiedTime(sourcePath, lastMod);
						}
					    RegisterDicomFile.startDcreg(getTaskdSession(), taskContext, study, fileName, userId, true, null, false, "DELTA_DCREG_CHECKINTEGRITY");
					} catch (Exception ex) {
					    s.syslog(3, "Moving/renaming '"+tmpFileName+"' to "+filePathString+" failed.");
						return 1;
					}
	     		} finally {
	     			try {
						// Removes the temporary file when the move did not happen; after a
						// successful move the path is already gone.
						Files.deleteIfExists(tmpFilePath);
					} catch (IOException e) {
					}
	     		}
        	}
			s.syslog(6,"Compress task processing finished for "+study+"/"+fileName);
			return 0;
		} else {
		    s.syslog(3, "Converting '"+fileName+"' file failed. Exit code : "+res.getExitCode()+"; output: '"+res.getOutput()+"'; error: '"+res.getError()+"'");
			return 1;
		}
	} 
	
	@Override
	protected List<String> getResources(Properties args) {
		ArrayList<String> resources = new ArrayList<String>();
		resources.add("System.CPU");
		resources.add("System.DISK");
		// reserve the memory resource for files that need a lot of memory
		String fileName = args.getProperty("fileName");
		// CPU and disk are always reserved; memory is added only when Helper.needsLotsOfMemory
		// accepts the file name.
		if (Helper.needsLotsOfMemory(fileName)) {
			resources.add("System.MEM");
		}
		return resources;
	}

	@Override
	protected String getDisplayName(Properties args) {
		return "Converts the DICOM objects to a compressed TS";
	}
}
