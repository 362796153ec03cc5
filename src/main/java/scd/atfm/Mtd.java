/*
 * Runs a single long-lived shell process (a root shell through su when the id probe reports uid=0,
 * otherwise sh) and builds file-manager operations on top of it: listing, searching, permissions,
 * ownership, remounting and copying. Every shell command goes through exec, which echoes an end
 * marker after the command and reads output until that marker appears, so open must succeed before
 * exec, execno or any method built on them is used. Paths prefixed with "[FTP]" denote remote
 * items and go through one shared Apache Commons Net client after the five-character prefix is
 * stripped. Zip and unzip use java.util.zip. Long operations report progress through Handler
 * messages and watch static stop flags that another thread can set.
 */
package scd.atfm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

public class Mtd
{
	/**
	 * EOF is echoed after each command so exec can tell where its output ends. ERR is what exec
	 * returns when the error stream produced more than two characters, and callers test for it
	 * with equals.
	 */
	public static String EOF = "*eof*", ERR = "*err*";
	/**
	 * Records whether the current session is a root shell. remountDirFS and restoreDirFS do
	 * nothing unless it is set.
	 */
	public static boolean ROOT = false;
	public static boolean BUSY = false;
	/**
	 * The one shell process shared by every static method. Null means no session: open starts one
	 * only while this is null, and close sets it back to null.
	 */
	private static Process process = null;
	private static BufferedWriter cmdWriter;
	private static BufferedReader outReader;
	private static BufferedReader errReader;
	
	/**
	 * Command prefixes end with a space so arguments can be appended directly. open swaps in bare
	 * command names when the bundled binaries are absent, and setCmdDir points both prefixes at
	 * another folder.
	 */
	public static String cmdbb = "/data/data/scd.atools/files/busybox ";
	public static String cmdtb = "/data/data/scd.atools/files/toolbox ";
	
	/**
	 * Each long operation resets its own flag to false when it starts. Setting the flag to true
	 * from another thread makes that operation's loop stop at its next check.
	 */
	public static boolean stopCopy, stopSearch, stopZip, stopDirInfo, stopFtpDel;
	/**
	 * Holds "device;mount point;type;previous mode" from the last successful remountDirFS, so
	 * restoreDirFS can put the old mode back. It is null when nothing is to be restored.
	 */
	public static String restoreInfoDirFS;
	
	/**
	 * Connection state shared by every ftp method. ftpConnect creates the client lazily, choosing
	 * FTPS when isFtps is set at that moment. A port below zero means the library's default port,
	 * and ftpDisconnect clears both the client and pw.
	 */
	public static FTPClient client = null;
	public static String host = null;
	public static String id = null;
	public static String pw = null;
	public static int port = -1;
	public static boolean isFtps = false;
	/**
	 * Saved only after a successful login, so that ftpReconnect can call ftpConnect again without
	 * a caller-supplied context.
	 */
	public static Context ftpContext = null;

	//START OF SHELL SESSION MANAGEMENT ------------------------------------------------------------------------------
	public static boolean open(boolean root) //try to open a shell with the given access mode, true if opened
	{
		// Returns true both when a session already exists and when a new one starts. The only
		// false result comes from a failure to start sh.
		boolean opened=true;
		if (process==null)
		{
			// fall back to the system binaries if the bundled ones are missing
			if (!new File(cmdbb.trim()).exists()) cmdbb="busybox ";
			if (!new File(cmdtb.trim()).exists()) cmdtb="toolbox ";
			//try to open root shell if chosen
			if (root)
				try
				{
					// ROOT is set before the probe and reset to false below whenever the code
					// falls back to sh.
					ROOT=true;
					process = new ProcessBuilder("su").redirectErrorStream(false).start();
					// The probe writes "id" and then polls up to 300 times at 100 ms, about 30
					// seconds in all. It stops once stdout has data or stderr holds more than two
					// bytes, and only output containing uid=0 is accepted as root.
					process.getOutputStream().write("id\n".getBytes());
					process.getOutputStream().flush();
					//wait and detect result kind of superuser
					byte[] buffer = new byte[512]; int rc=0;
					for(int i=0; rc==0 && i<300; i++)
					{
						if (process.getInputStream().available() > 0) {rc=process.getInputStream().read(buffer, 0, 512); break;}
						if (process.getErrorStream().available() > 2) break;
						Thread.sleep(100);
					}
					//clear error stream if there is garbage on it
					if (process.getErrorStream().available() > 0) process.getErrorStream().read(new byte[512],0,512);
					// If nothing was read, rc stays 0, the string is empty and root is false. The
					// su process is then destroyed and sh is started instead.
					root = new String(buffer, 0, rc).contains("uid=0");
					if (!root) process.destroy();
				}
				catch (Exception e) {root=false;}
			//if not rooted or root access denied, open regular shell
			if (!root)
			{
				try
				{
					ROOT=false;
					process = new ProcessBuilder("sh").redirectErrorStream(false).start();
				}
				catch (Exception e) {return false;}			
			}
			//set command and output stream
			cmdWriter=new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
	        outReader=new BufferedReader(new InputStreamReader(process.getInputStream()));
	        errReader=new BufferedReader(new InputStreamReader(process.getErrorStream()));
		}
		return opened;
	}
	/**
	 * Sends exit, closes the streams and clears the process. Any exception, for instance when no
	 * session was ever opened or it was already closed, makes it return false.
	 */
	public static boolean close() //close shell session if any opened
	{
		try
		{
			cmdWriter.write("exit\n"); cmdWriter.flush();
			cmdWriter.close(); outReader.close(); errReader.close();
			process.destroy(); process=null;
			return true;
		}
		catch (Exception e) {return false;}
	}
	/**
	 * Writes the command and then an echo of the EOF marker. It then spins, draining stdout into
	 * result and counting characters from stderr, until the marker shows up, blocking the caller
	 * until the shell reaches the echo. More than two error characters turn the whole result into
	 * ERR even if stdout also had output: for example, an ls on a missing path that prints a
	 * message to stderr returns ERR.
	 */
	public static String exec(String command) //runs command in the shell session, waits and returns string result
	{
		// The newline terminates the command so the echo runs as a separate line after it.
		String cmd=command; if (!command.endsWith("\n")) cmd+="\n";
		String result=""; int es=0;
		try
		{
			//send command and eof mark to get output
			cmdWriter.write(cmd); cmdWriter.write("echo " + EOF + "\n"); cmdWriter.flush();
			//chars buffer and counter
			char[] buffer = new char[4096]; int l=0;
			//while result does not contain EOF, read output or error stream; return ERR if error detected 
			while (!result.contains(EOF))
			{
				// The ready checks keep either read from blocking, so stdout and stderr are
				// drained in turn within the same loop.
				while (outReader.ready()) {l=outReader.read(buffer, 0, 4096); result+=new String(buffer, 0, l);}
				while (errReader.ready()) es+=errReader.read(buffer, 0, 4096);
			}
			if (es>2) return ERR;
		}
		catch (Exception e) {return result;}
		// Cuts off the marker and everything after it, then trims. For example, "a\nb\n*eof*\n"
		// becomes "a\nb".
		result=result.substring(0, result.lastIndexOf(EOF)).trim();
		if (result.length()==0) result="";
		return result;
	}
	/**
	 * Sends the command without an end marker and reads nothing back. Any output it produces stays
	 * in the readers and is picked up by the next exec as part of its result.
	 */
	public static void execno(String cmd) //runs command in the shell session, does not wait
	{
		try
		{
			cmdWriter.write(cmd + (cmd.endsWith("\n")? "" : "\n")); cmdWriter.flush();
		}
		catch (Exception e) {}
	}
	//END OF SHELL SESSION MANAGEMENT ------------------------------------------------------------------------------
	
	public static void setCmdDir(String dir)
	{
		// Both prefixes keep a trailing space, matching the defaults above.
		cmdbb=addSeparator(dir) + "busybox ";
		cmdtb=addSeparator(dir) + "toolbox ";
	}
	/**
	 * Parses each line of mount output into device, mount point, filesystem type and "rw" or "ro".
	 * It accepts both "dev on /mnt type fs (opts)" and "dev /mnt fs opts" layouts, and any parse
	 * failure returns null for the whole table. For example, "/dev/x on /system type ext4
	 * (ro,relatime)" gives {"/dev/x", "/system", "ext4", "ro"}.
	 */
	public static String[][] getFilesystemInfo(boolean sortByLength)
	{
		String[][] result=null;
		try
		{
			String[] mnt=exec(cmdbb+"mount").split("\n");
			result=new String[mnt.length][4]; int p=0;
			for (int i=0; i<mnt.length; i++)
			{
				p=mnt[i].indexOf(" "); result[i][0]=mnt[i].substring(0,p);
				// If " on /" is missing, indexOf returns -1 and p becomes 3; that value selects
				// the space-separated layout. The later check against 5 does the same for " type
				// ".
				p=mnt[i].indexOf(" on /")+4; if (p==3) p=mnt[i].indexOf(" ")+1; mnt[i]=mnt[i].substring(p);
				p=mnt[i].indexOf(" "); result[i][1]=mnt[i].substring(0,p);
				p=mnt[i].indexOf(" type ")+6; if(p==5) p=mnt[i].indexOf(" ")+1; mnt[i]=mnt[i].substring(p);
				p=mnt[i].indexOf(" "); result[i][2]=mnt[i].substring(0,p);
				// The mode is "rw" only when "rw," appears somewhere in the remainder of the line,
				// and "ro" in every other case.
				result[i][3]=(mnt[i].contains("rw,")? "rw" : "ro");
			}
			// Puts the longest mount points first, so a prefix scan finds the most specific mount:
			// "/system/app" matches "/system" before it reaches "/".
			if (sortByLength)
			{
				Comparator<String[]> cmp = new Comparator<String[]>()
				{
					public int compare(String[] o1, String[] o2)
					{
						return o1[1].length()>o2[1].length()?  -1 : (o1[1].length()<o2[1].length()? 1 : 0);
					}
				};
				Arrays.sort(result, cmp);
			}
		}
		catch (Exception e) {return null;}
		return result;
	}
	/**
	 * Works only with root. It takes the first mount point, in longest-first order, that is a
	 * string prefix of dir, and remounts it only if its current mode differs from the requested
	 * one. It returns false both on failure and when the filesystem is already in that mode.
	 * restoreInfoDirFS is cleared first, so a call that changes nothing leaves nothing to restore.
	 */
	public static boolean remountDirFS(String dir, String ro_or_rw)
	{
		boolean done=false;
		if (ROOT)
		{
			String[] info = null;
			restoreInfoDirFS=null;
			String[][] fsInfo=getFilesystemInfo(true);
			if (fsInfo!=null)
			{
				for (String[] p: fsInfo)
					if (dir.startsWith(p[1]))
					{
						info=p; break;
					}
				if (info != null && !info[3].equals(ro_or_rw))
					if (!exec(cmdbb + "mount -o remount," + ro_or_rw + " -t " + info[2] + " " + info[0] + " " + info[1]).equals(ERR))
					{	
						// info[3] is the mode before the remount, so restoreDirFS switches back to
						// it.
						restoreInfoDirFS=info[0] + ";" + info[1] + ";" + info[2] + ";" + info[3];
						done=true;
					}
			}
		}
		return done;
	}
	/**
	 * Remounts using the saved record. The record is not cleared here, so calling again repeats
	 * the same remount.
	 */
	public static boolean restoreDirFS()
	{
		boolean done=false;
		if (ROOT && restoreInfoDirFS!=null)
		{
			String[] info = restoreInfoDirFS.split(";");
			if (!exec(cmdbb + "mount -o remount," + info[3] + " -t " + info[2] + " " + info[0] + " " + info[1]).equals(ERR))
				done=true;
		}
		return done;
	}
	/**
	 * Copies the mode and then the owner from src to dest. A failed chmod is ignored, and the
	 * result reflects only the chown. An empty owner, which getFileOwner returns when ls fails,
	 * gives false.
	 */
	public static boolean copyperm(String src, String dest)
	{
		boolean result=false; String perm, own[];
		try
		{
			perm= getFilePerm(src);
			if (!perm.equals(ERR)) setFilePerm(dest, perm);
			own = getFileOwner(src);
			if (own[0].length()>0) result=setFileOwner(dest, own[0], own[1]); else result=false;
		}
		catch (Exception e) {}
		return result;
	}
	public static boolean copyfile(String src, String dest)
	{
		boolean ok=false;
		// A "[FTP]" prefix on dest means upload and on src means download. If both carry it, the
		// upload branch is taken because isUpl is tested first.
		boolean isUpl=dest.startsWith("[FTP]"), isDwl=src.startsWith("[FTP]"), isFtp=(isUpl||isDwl);
		if (!isFtp)
			if(!exec(cmdbb + "cp -p " + addQuotes(src) + " " + addQuotes(dest)).equals(ERR)) ok=true;
		if (isFtp)
		{
			if (isUpl) ok=ftpUploadFile(dest, src);
			else if (isDwl)
			{
				//create the local file with full permissions before downloading into it
				exec(cmdbb + "cat \"\" > " + addQuotes(dest)); setFilePerm(dest, "rwxrwxrwx");
				ok=ftpDownloadFile(src, dest);
			}
			else ok=true;
		}
		return ok;
	}
	/**
	 * Runs on the caller's thread. It sends what=0 progress messages with arg1 as items done, arg2
	 * as total and obj as a label, and one final what=1 message with the number of skipped items.
	 * The direction is fixed by destDir and the first source only. Every branch copies a top-level
	 * item and then walks its folder depth-first with a stack, building each destination by
	 * cutting the source's parent path from the child path.
	 */
	public static void copy(String[] sources, String destDir, Handler h)
	{
		stopCopy=false;
		boolean isUpl=destDir.startsWith("[FTP]"), isDwl=sources[0].startsWith("[FTP]"), isFtp=(isUpl||isDwl);
		int total=0, count=0, fileSkipped=0, dirSkipped=0;
		String src, fdest, dest=addSeparator(destDir);
		Message.obtain(h, 0, count, total, "Preparing...").sendToTarget();
		// getDirInfo counts folders plus files for each source, and a plain file counts as one.
		// That sum is the total shown in progress.
		for(String s : sources) if (!stopCopy) {int[] i=getDirInfo(s); total += i[0] + i[1];}
		//local copy
		if (!isFtp)
			for(String s : sources)
			{
				Message.obtain(h, 0, count, total, nameOnly(s,20)).sendToTarget();
				File first = new File(s); src=s; fdest=dest+nameOnly(s);
				// Copying a file into the folder it already sits in is skipped.
				if (first.isFile() && !dest.equals(pathOnly(s)))
				{
					if (stopCopy) break;
					if(!copyfile(src, fdest)) fileSkipped++; 
					count++;
				}
				// Copying a folder into itself or into one of its own subfolders is skipped,
				// because dest would start with the source path plus a separator.
				if (first.isDirectory() && !dest.startsWith(addSeparator(s)))
					if(!exec(cmdbb + "mkdir " + addQuotes(fdest)).equals(ERR)) 
					{
						count++;
						// srcSplit is the length of the source's parent path. For s="/sdcard/a",
						// pathOnly gives "/sdcard/" (8 chars), so "/sdcard/a/b.txt" maps to dest +
						// "a/b.txt".
						int srcSplit=pathOnly(s).length(); File[] list; Stack<File> dirlist = new Stack<File>(); dirlist.clear();
						dirlist.push(first);
						while (!dirlist.isEmpty())
							try
							{
								// listFiles returns null for an unreadable folder; the resulting
								// exception is caught and that folder is passed over without being
								// counted as skipped.
								list=dirlist.pop().listFiles();
								for (File f : list)
								{
									// This break leaves only the current listing. Folders still on
									// the stack are popped and listed, but each breaks before
									// copying anything.
									if (stopCopy) break;
									Message.obtain(h, 0, count, total, nameOnly(f.getName(),20)).sendToTarget(); 
									src=f.getPath(); fdest=dest+src.substring(srcSplit);
									// Subfolders created here get the source's mode and owner
									// through copyperm before they are pushed for the walk.
									if (f.isDirectory())
										if(!exec(cmdbb + "mkdir " + addQuotes(fdest)).equals(ERR)) {copyperm(src,fdest); dirlist.push(f);}
										else dirSkipped++;
									else
										if(!copyfile(src, fdest)) fileSkipped++; 
									count++;
								}
							}
							catch (Exception e) {}
					}
			}
		//upload
		if (isUpl)
			for(String s : sources)
			{
				// Mirrors the local branch, but creates folders with ftpNewFolder. Because dest
				// carries the "[FTP]" prefix, copyfile takes its upload path for every file.
				Message.obtain(h, 0, count, total, nameOnly(s,20)).sendToTarget();
				File first = new File(s); src=s; fdest=dest+nameOnly(s);
				if (first.isFile() && !dest.equals(pathOnly(s)))
				{
					if (stopCopy) break;
					if(!copyfile(src, fdest)) fileSkipped++; 
					count++;
				}
				if (first.isDirectory() && !dest.startsWith(addSeparator(s)))
					if(ftpNewFolder(fdest))
					{
						count++;
						int srcSplit=pathOnly(s).length(); File[] list; Stack<File> dirlist = new Stack<File>(); dirlist.clear();
						dirlist.push(first);
						while (!dirlist.isEmpty())
							try
							{
								list=dirlist.pop().listFiles();
								for (File f : list)
								{
									if (stopCopy) break;
									Message.obtain(h, 0, count, total, nameOnly(f.getName(),20)).sendToTarget(); 
									src=f.getPath(); fdest=dest+src.substring(srcSplit);
									if (f.isDirectory())
										if(ftpNewFolder(fdest)) dirlist.push(f);
										else dirSkipped++;
									else
										if(!copyfile(src, fdest)) fileSkipped++; 
									count++;
								}
							}
							catch (Exception e) {}
					}
			}
		//download
		if (isDwl)
			for(String s : sources)
			{
				Message.obtain(h, 0, count, total, nameOnly(s,20)).sendToTarget();
				// s keeps the "[FTP]" prefix for copyfile, while src is the bare remote path used
				// for name and path arithmetic.
				FTPFile first = ftpGetFile(s); src=s.substring(5); fdest=dest+nameOnly(src);
				if (first.isFile() && !dest.equals(pathOnly(src)))
				{
					if (stopCopy) break;
					if(!copyfile(s, fdest)) fileSkipped++; 
					count++;
				}
				if (first.isDirectory() && !dest.startsWith(addSeparator(src)))
					if(!exec(cmdbb + "mkdir " + addQuotes(fdest)).equals(ERR))
					{
						count++;
						// The remote walk pushes path strings rather than File objects, because
						// children come from client.listFiles.
						int srcSplit=pathOnly(src).length(); FTPFile[] list; String cdir, cfile;
						Stack<String> dirlist = new Stack<String>(); dirlist.clear();
						dirlist.push(src);
						while (!dirlist.isEmpty())
						{
							try
							{
								cdir=dirlist.pop(); list=client.listFiles(cdir);
								for (FTPFile f : list)
								{
									if (stopCopy) break;
									Message.obtain(h, 0, count, total, nameOnly(f.getName(),20)).sendToTarget();
									cfile=addSeparator(cdir)+f.getName();
									fdest=dest+cfile.substring(srcSplit);
									if (f.isDirectory())
										if(!exec(cmdbb + "mkdir " + addQuotes(fdest)).equals(ERR)) dirlist.push(cfile);
										else dirSkipped++;
									else
										if(!copyfile("[FTP]" + cfile, fdest)) fileSkipped++; 
									count++;
								}
							}
							catch (Exception e) {}
						}
					}
			}
		//all done
		Message.obtain(h, 1, count, total, (fileSkipped+dirSkipped) + " items skipped").sendToTarget();
	}
	/**
	 * Lists names with ls -a, so "." and ".." are included, and prefixes each one with dir, which
	 * must therefore end with a separator. An ERR or empty listing gives an empty array.
	 */
	public static String[] getFileList(String dir, String ext, String[] exclude)
	{
		String[] list;
		String ls=exec(cmdbb + "ls -a " + addQuotes(dir));
		if (ls.equals(ERR) || ls.equals("")) list=new String[0];
		else
		{
			String[] list1=ls.split("\n");
			ArrayList<String> al = new ArrayList<String>();
			if (ext==null || ext=="" || ext=="*") for (String s : list1) al.add(dir+s);
			else for (String s : list1) if (s.endsWith(ext)) al.add(dir+s);
			// Exclusions must be full paths (dir + name) to match. Each one removes a single
			// occurrence.
			if (exclude != null) for (String s : exclude) al.remove(s);
			list = al.toArray(new String[0]);
	        Arrays.sort(list, String.CASE_INSENSITIVE_ORDER);
		}
		return list;
	}
	/**
	 * Produces one record per entry: the full path followed by eight ';'-separated fields. For
	 * local folders they come from splitLslOutputLine, and for FTP folders they are built in the
	 * same order: type, permissions, user, group, size, time, name and link target. "." and ".."
	 * are dropped, and the list is sorted case-insensitively.
	 */
	public static String[] getFileListDetailed(String dir, String ext, String[] exclude)
	{
		String[] list;
		ArrayList<String> al = new ArrayList<String>();
		String ls="";
		boolean isFtp=dir.startsWith("[FTP]");
		if (!isFtp)
		{
			String d=addQuotes(dir);
			ls=exec(cmdbb + "ls -a -l " + d);
			// An ERR or empty listing returns at once with an empty array.
			if (ls.equals(ERR) || ls.equals("")) {list=new String[0]; return list;}
			list=ls.split("\n");
			if (ext==null || ext=="" || ext=="*")
				for (String item : list)
				{
					String[] info=splitLslOutputLine(item);
					if (!info[6].equals(".") && !info[6].equals("..")) al.add(dir+info[6]+";"+info[0]+";"+info[1]+";"+info[2]+";"+info[3]+";"+info[4]+";"+info[5]+";"+info[6]+";"+info[7]);
				}
			else
				for (String item : list)
				{
					String[] info=splitLslOutputLine(item);
					if (!info[6].equals(".") && !info[6].equals("..") && info[6].endsWith(ext)) al.add(dir+info[6]+";"+info[0]+";"+info[1]+";"+info[2]+";"+info[3]+";"+info[4]+";"+info[5]+";"+info[6]+";"+info[7]);
				}
		}
		if (isFtp)
		{
			try
			{
				String line, time, name; char type;
				// The remote dir must end with a separator, since names are appended directly to
				// it.
				String dirRemote=dir.substring(5);
				FTPFile[] listRemote=client.listFiles(dirRemote);
				String[] months=new String[]{"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
				boolean noExt=(ext==null || ext=="" || ext=="*");
				for (FTPFile f : listRemote)
				{
					line="[FTP]" + dirRemote + f.getName(); name=nameOnly(line); time="";
					// Formats the time like ls does: "Mar 3 14:30" for the current year, or "Mar 3
					// 2019" for other years. Any failure leaves the field empty.
					try {Calendar cal=f.getTimestamp(); int Y=cal.get(Calendar.YEAR);
						time = months[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.DATE) + " " +
								(Y==Calendar.getInstance().get(Calendar.YEAR)?
								cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) : "" + Y); }
					catch(Exception e) {}
					type=(f.isDirectory()?'d' : (f.isSymbolicLink()? 'l' : '-'));
					// The link target is filled in only for symbolic links; other entries get an
					// empty last field.
					line+=";" + type + ";" + ftpGetFilePerm(f) + ";" + f.getUser() + ";" + f.getGroup() + ";" + f.getSize()
							+ ";" + time + ";" + name + ";" + (type!='l'?"" : f.getLink());
					if (!name.equals(".") && !name.equals("..")) 
						if (noExt) al.add(line);
						else if (name.endsWith(ext)) al.add(line);
				}
			}
			catch (Exception e) {}
		}
		if (exclude != null)
		{
			// Works on a clone so that removing items does not disturb the loop over al. Each
			// record is matched by the part before its first ';', which is the full path.
			ArrayList<String> tmp=(ArrayList<String>)al.clone(); ArrayList<String> exc=new ArrayList<String>();
			for (String s : exclude) exc.add(s);
			for (String item : al) if (exc.contains(item.substring(0,item.indexOf(';')))) tmp.remove(item);
			al=tmp;
		}
		list = al.toArray(new String[0]);
        Arrays.sort(list, String.CASE_INSENSITIVE_ORDER);
		return list;
	}
    /**
     * Splits one ls -l line by position rather than by tokens. It reads the type character and
     * nine permission characters, skips to column 16, then reads three space-ended fields with
     * minimum widths 8, 8 and 9, then a fixed 12-character field, then the name with an optional
     * "->" target. Callers read index 4 as the byte size and indices 6 and 7 as name and link. Any
     * exception leaves the remaining fields as empty strings, so the result is never null.
     */
    public static String[] splitLslOutputLine(String listLongLine)
    {
    	String rest=listLongLine, temp[]=new String[]{"","","","","","","","",}; int p; boolean tbox=false;
	    try
	    {
			//first char is the file type
			temp[0]=rest.substring(0,1);
			//now only the string of permissions, not followed by + or .
			temp[1]=rest.substring(1,10);
			rest=rest.substring((tbox?10 : 15)+1);
			//no of links or 'raw size' if toolbox
			p=rest.indexOf(' ');p=p<8?8:p; temp[2]=rest.substring(0,p).trim();
			rest=rest.substring(p+1);
			//user id
			p=rest.indexOf(' ');p=p<8?8:p; temp[3]=rest.substring(0,p).trim();
			rest=rest.substring(p+1);
			//if toolbox macro/micro size block, if busybox group id
			p=rest.indexOf(' '); if (tbox) {p=p<8?8:p;} else {p=p<9?9:p;} temp[4]=rest.substring(0,p).trim();if (temp[4].length()==0) temp[4]="0";
			rest=rest.substring(p+1);
			//if toolbox real size in bytes, if busybox size
			p=tbox? 16 : 12; temp[5]=rest.substring(0,p).trim();
			// If the line ends inside the fixed-width field, the name and link stay empty.
			if(p<rest.length())
			{
				rest=rest.substring(p+1);
				//if collision with "->" in file name the link name will be empty but name and link ripped well
				p=rest.indexOf("->");
				if (p>=0) {temp[6]=rest.substring(0,p).trim(); temp[7]=rest.substring(p+3).trim();}
				//file name no link
				else temp[6]=rest.trim();
			}
	    }
	    catch (Exception e) {}
		return temp;
    }
    
	/**
	 * Starts a worker thread that walks the tree depth-first using shell ls, comparing each entry
	 * name to target by exact match (mode 0), prefix (1) or substring (2). Folders are always
	 * descended, whether or not they match. It sends what=1 with each folder visited, what=0 with
	 * each hit (folders get a trailing separator), then what=2 or what=3 (stopped) with the count
	 * as a string. A target ending in "/" matches folders only.
	 */
	public static void searchFile(String path, String target, int searchMode, boolean caseSensitive, Handler h)
	{
		stopSearch=false;
		boolean checkDirOnly = (remQuotes(target).endsWith("/"));
		final String d = remSeparator(remQuotes(path));
		if (caseSensitive)
		{
			// A leading separator is dropped. When the search is case-insensitive the target is
			// also lowercased, so "/Music/" becomes "music/" and then x becomes "music".
			if (target.startsWith("/")) target=target.substring(1);
		}
		else
			if (target.startsWith("/")) target=target.substring(1).toLowerCase();
			else target=target.toLowerCase();
		final String x=remSeparator(remQuotes(target));
		Thread t1 = new Thread(){
			public void run() {
	        	int count=0; Stack<String> dirlist = new Stack<String>(); dirlist.clear();

				dirlist.push(d);
				while (!dirlist.isEmpty() && !stopSearch)
					try
					{
						String cdir=dirlist.pop(); 
						Message.obtain(h, 1, cdir).sendToTarget();
            			String[] list=exec(cmdbb + "ls -a -l " + addQuotes(cdir)).split("\n");
            			// Root becomes empty so children are built as "/name" rather than
            			// "//name".
            			if (cdir.equals("/")) cdir="";
            			for (String l : list)
            			{
            				if (stopSearch) break;
							String[] i = splitLslOutputLine(l); String cname=i[6];
							if (!cname.equals(".") && !cname.equals(".."))
							{
								String c = cdir + "/" + cname;
								// Only the compared name is lowercased. c keeps the original case
								// for the reported path.
								if (!caseSensitive) i[6] = i[6].toLowerCase();
								//exact match
								if (searchMode == 0)
								{
									if (i[0].equals("d")) 
									{
										if (i[6].equals(x)) {count++; Message.obtain(h, 0 , addSeparator(c)).sendToTarget();}
										dirlist.push(c);
									}
									else
										if (!checkDirOnly && i[6].equals(x)) {count++; Message.obtain(h, 0, c).sendToTarget();}
								}
								//cmp by start
								if (searchMode == 1)
								{
									if (i[0].equals("d")) 
									{
										if (i[6].startsWith(x)) {count++; Message.obtain(h, 0, addSeparator(c)).sendToTarget();}
										dirlist.push(c);
									}
									else
										if (!checkDirOnly && i[6].startsWith(x)) {count++; Message.obtain(h, 0, c).sendToTarget();}
								}
								//cmp by contains
								if (searchMode == 2)
								{
									if (i[0].equals("d")) 
									{
										if (i[6].contains(x)) {count++; Message.obtain(h, 0, addSeparator(c)).sendToTarget();}
										dirlist.push(c);
									}
									else
										if (!checkDirOnly && i[6].contains(x)) {count++; Message.obtain(h, 0, c).sendToTarget();}
								}
							}
            			}
					}
					catch (Exception e)
					{
						// Any exception ends the search with what=4, carrying the count as an
						// Integer rather than a string.
						Message.obtain(h, 4, count).sendToTarget();
	        			return;
					}
				Message.obtain(h, (stopSearch==true? 3 : 2), "" + count).sendToTarget();
			}
		};
		t1.start();
	}
	/**
	 * Counts folders, files and the total size of regular files on a worker thread, either through
	 * shell ls or through the FTP client. It sends what=0 progress messages (arg1 folders, arg2
	 * files, obj Long size), what=1 at the end, or what=2 when it fails before counting anything.
	 * stopDirInfo ends the walk between folders.
	 */
	public static void getDirInfo(final String dir, final Handler h)
	{
		stopDirInfo=false;
		Thread t1=new Thread(){
        	public void run() {
        		long size=0, flsize;
        		int nDirs=0, nFiles=0, nSkip=0, k=0;
				boolean isFtp=dir.startsWith("[FTP]");
        		String d=dir;
				// Strips "[FTP]" so the bare remote path goes to client.listFiles.
				if (isFtp) d=d.substring(5);
        		d=remSeparator(remQuotes(d));
	        	Stack<String> dirlist = new Stack<String>(); dirlist.clear(); String cdir;
				dirlist.push(d);
				while (!dirlist.isEmpty() && !stopDirInfo)
					try
					{
						cdir=dirlist.pop(); 
						if (!isFtp)
						{
            				String lsl=exec(cmdbb + "ls -a -l " + addQuotes(cdir));
            				String[] list=lsl.split("\n");
            				for (String l : list)
								if (l.length()>0)
        	    				{
        	    					String[] i = splitLslOutputLine(l);
									if (!i[6].equals(".") && !i[6].equals(".."))
									{
										if (i[0].equals("d"))
										{
											dirlist.push(cdir+"/"+i[6]);
											nDirs++;
										}
										else
										{
											// Only regular files ('-') add to the size, which is
											// taken from index 4 of the parsed ls line.
											if (i[0].equals("-")) size += Long.parseLong(i[4]);
											nFiles++;
										}
										// k starts at 0 and is never 0 again after the first
										// entry. The first progress message goes out after the
										// 10th entry, and later ones every 9 entries.
										if (k==9) {Message.obtain(h, 0, nDirs, nFiles, new Long(size)).sendToTarget(); k=0;}
										k++;
									}
        	    				}
						}
						if (isFtp)
						{
						    FTPFile[] listRemote = client.listFiles(cdir);
						    for (FTPFile f : listRemote)
						    {
						    	String name=f.getName(); 
						        flsize=f.getSize();
						        if (!name.equals(".") && !name.equals("..")) 
						        {
						        	if (f.isDirectory())
						        	{
										dirlist.push(cdir+"/"+name);
										nDirs++;
						        	}
						        	else
					            	{
						        		if (f.isFile()) size+=flsize;
										nFiles++;
					            	}
									if (k==9) {Message.obtain(h, 0, nDirs, nFiles, new Long(size)).sendToTarget(); k=0;}
									k++;
						        }
						    }
						}
					}
					catch (Exception e)
					{
						// k is non-zero once any entry has been counted, so a later failure only
						// counts the failing folder and the walk goes on. A failure on the very
						// first folder aborts with what=2.
						if (k!=0) {nSkip++; nDirs++;}
						else
						{
	        				Message.obtain(h,2).sendToTarget();
	        				return;
						}
					}
    			Message.obtain(h, 1, nDirs, nFiles, new Long(size)).sendToTarget();
        	}
        };
        t1.start();
	}
	public static String[] getFileInfo(String file)
	{
		// Uses -d so a folder is described itself rather than listed, and returns the same
		// positional fields as splitLslOutputLine.
		return splitLslOutputLine(exec(cmdbb + "ls -a -l -d " + addQuotes(file)));
	}
	public static String getFileLink(String file)
	{
		// Returns the text after "-> " in the ls line, or an empty string when there is no arrow.
		String link=exec(cmdbb + "ls -a -l -d " + addQuotes(file));
		int p=link.indexOf("->");
		if (p>0) link=link.substring(p+3); else link="";
		return link;
	}
	public static String getFileType(String file)
	{
		// Returns the first character of the ls line. An ERR result yields "*".
		return exec(cmdbb + "ls -a -l -d " + addQuotes(file)).substring(0,1);
	}
	public static String getFilePerm(String file)
	{
		// Local permissions are characters 1 to 9 of the ls line. Remote ones are rebuilt from the
		// FTPFile flags.
		return file.startsWith("[FTP]")?
				ftpGetFilePerm(ftpGetFile(file)) : exec(cmdbb + "ls -a -l -d " + addQuotes(file)).substring(1,10);
	}
	public static boolean setFilePerm(String file, String permissionString)
	{
		// For FTP it sets the flags on the FTPFile object that ftpGetFile returns.
		if (file.startsWith("[FTP]")) return ftpSetFilePerm(ftpGetFile(file), permissionString);
		String p=numericPermissionString(permissionString);
		String r=exec(cmdbb + "chmod " + p + " " + addQuotes(file));
		return !r.equals(ERR);
	}
	/**
	 * Maps each triplet to an octal digit: "rwxr-x---" gives "750". A triplet with any other
	 * letter, such as "rws", contributes no digit, so "rwsr-xr-x" gives "55".
	 */
	public static String numericPermissionString(String permissionString)
	{
		String[] p={permissionString.substring(0,3),permissionString.substring(3,6),permissionString.substring(6)}; String r="";
		for (String s : p)
			r+=(s.equals("rwx")?"7":(s.equals("rw-")?"6":(s.equals("r-x")?"5":(s.equals("r--")?"4":
				(s.equals("-wx")?"3":(s.equals("-w-")?"2":(s.equals("--x")?"1":(s.equals("---")?"0":"")))))))); 
		return r;
	}
	/**
	 * Skips the first 16 characters of the ls line and reads two fields with a minimum width of 8,
	 * the same positions splitLslOutputLine uses for indices 2 and 3. It returns {"",""} when ls
	 * fails.
	 */
	public static String[] getFileOwner(String file)
	{
		String[] info = {"",""}; int p=0;
		String rest = exec(cmdbb + "ls -a -l -d " + addQuotes(file));
		if (rest.equals(ERR)) return info;
		rest = rest.substring(16);
		p=rest.indexOf(' ');p=p<8?8:p; info[0]=rest.substring(0,p).trim();
		rest = rest.substring(p+1);
		p=rest.indexOf(' ');p=p<8?8:p; info[1]=rest.substring(0,p).trim();
		return info;
	}
	public static boolean setFileOwner(String file, String owner, String group)
	{
		// Uses the owner.group form of chown in a single call.
		String r=exec(cmdbb + "chown " + owner + "." + group + " " + addQuotes(file));
		return !r.equals(ERR);
	}

	/**
	 * Any active network counts, whether or not it is connected. A null active network means
	 * unavailable.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
	    return activeNetworkInfo != null;
	}
	/**
	 * Returns "" on success, otherwise a short error message. The client is created only when none
	 * exists, and with isFtps it is an implicit-TLS FTPSClient. After login it switches to binary
	 * transfers and passive mode, so every later transfer uses those settings.
	 */
	public static String ftpConnect(Context context)
	{
		boolean res=isNetworkAvailable(context);
		if (!res) return "No internet connection";
		if (client==null) 
			try
			{
				if (!isFtps) client = new FTPClient();
				if (isFtps)
				{
					FTPSClient ftps = new FTPSClient("TLS", true); 
					client=ftps;
				}
			}
			catch (Exception e) {}
		try
		{
			if (port<0) client.connect(host); else client.connect(host, port);
			res=client.isConnected();
		}
		catch (Exception e) {res=false;}
		if (!res) return "Could not connect to the server";
		res=false; try {res=client.login(id,pw);} catch (Exception e) {}
		if (!res) return "Login error";
		ftpContext=context;
		try 
		{
			client.setFileType(FTP.BINARY_FILE_TYPE);
			client.enterLocalPassiveMode();
		} 
		catch (Exception e) {}
		return "";
	}
	public static String ftpReconnect()
	{
		// a cheap command tells whether the connection is still alive
		try
		{
			// Used as a cheap probe of the connection. Only an exception triggers a full
			// ftpConnect.
			client.printWorkingDirectory();
		}
		catch (Exception e)
		{
			return ftpConnect(ftpContext);
		}
		return "";
	}
	/**
	 * Nulls the client so the next ftpConnect builds a fresh one, honouring isFtps at that time.
	 * pw is cleared, so it must be set again before reconnecting.
	 */
	public static boolean ftpDisconnect()
	{
		boolean res;
		try {res=client.logout(); client.disconnect();}
		catch (Exception e) {res=false;}
		client=null; pw=null;
		return res;
	}
	public static boolean ftpUploadFile(String remotefile, String localfile)
	{
		FileInputStream fis = null; boolean res=false;
		try
		{
			fis = new FileInputStream(localfile);
			// Strips the "[FTP]" prefix. The stream is closed below whether or not the transfer
			// succeeded.
			res=client.storeFile(remotefile.substring(5), fis);
		}
		catch (Exception e) {res=false;}
		if (fis!=null) try {fis.close();} catch (Exception e) {}
		return res;
	}
	public static boolean ftpDownloadFile(String remotefile, String localfile)
	{
		FileOutputStream fos = null; boolean res=false;
		try
		{
			// Opening the stream creates the local file or truncates an existing one before
			// retrieving into it.
			fos = new FileOutputStream(localfile);
			res=client.retrieveFile(remotefile.substring(5), fos);
		}
		catch (Exception e) {res=false;}
		if (fos!=null) try {fos.close();} catch (Exception e) {}
		return res;
	}
	public static boolean ftpDeleteFile(String remotefile)
	{
		boolean res=false;
		try {res= client.deleteFile(remotefile.substring(5));}
		catch (Exception e) {}
		return res;
	}
	public static boolean ftpRenameFile(String remotefile, String newname)
	{
		boolean res=false;
		try
		{
			String f=remotefile.substring(5);
			// newname is a bare name, so the item stays in the same remote folder.
			res= client.rename(f, pathOnly(f) + newname);
		}
		catch (Exception e) {}
		return res;
	}
	/**
	 * Finds a remote item by listing its parent folder and matching the name exactly. It returns
	 * null when there is no match or the listing fails.
	 */
	public static FTPFile ftpGetFile(String remotefile)
	{
	    FTPFile file=null;
	    try
	    {
		    String name=nameOnly(remotefile.substring(5));
		    String path=pathOnly(remotefile.substring(5));
		    FTPFile[] files = client.listFiles(path);
		    for (FTPFile f : files)
		    	if (f.getName().equals(name))
		    	{
		    		file=f;
		    		break;
		    	}
	    }
	    catch (Exception e) {}
	    return file;
	}
	private static String ftpGetFilePerm(FTPFile item) {
	    StringBuilder sb = new StringBuilder();
	    // Indices 0, 1 and 2 are the library's user, group and world access levels, which gives
	    // the usual nine-character rwx string.
	    for (int access = 0; access < 3; access++) {
	        if (item.hasPermission(access, FTPFile.READ_PERMISSION)) {
	            sb.append('r');
	        } else {
	            sb.append('-');
	        }
	        if (item.hasPermission(access, FTPFile.WRITE_PERMISSION)) {
	            sb.append('w');
	        } else {
	            sb.append('-');
	        }
	        if (item.hasPermission(access, FTPFile.EXECUTE_PERMISSION)) {
	            sb.append('x');
	        } else {
	            sb.append('-');
	        }
	    }
	    return sb.toString();
	}
	/**
	 * Reads characters 3k to 3k+2 for each access level k. A string shorter than nine characters
	 * throws and yields false.
	 */
	private static boolean ftpSetFilePerm(FTPFile item, String perm) {
		boolean ok=false;
		try 
		{
			for (int access = 0; access < 3; access++) 
			{
				item.setPermission(access, FTPFile.READ_PERMISSION, perm.charAt(access*3)=='r');
				item.setPermission(access, FTPFile.WRITE_PERMISSION, perm.charAt(access*3+1)=='w');
				item.setPermission(access, FTPFile.EXECUTE_PERMISSION, perm.charAt(access*3+2)=='x');
			}
			ok=true;
		} catch (Exception e) {}
	    return ok;
	}

	public static boolean ftpNewFolder(String remotedir)
	{
		boolean res=false;
		try {res=client.makeDirectory(remotedir.substring(5));}
		catch (Exception e) {}
		return res;
	}
	public static boolean ftpDeleteFolder(String remotedir)
	{
		boolean res=false;
		try {res=client.removeDirectory(remotedir.substring(5));}
		catch (Exception e) {}
		return res;
	}
	/**
	 * Deletes each remote target in turn. Files are deleted directly. Folders are handled with a
	 * stack that keeps each folder on top until it can be removed: the first failed removal lists
	 * it, deletes its files and pushes its subfolders. For A holding file f and folder B with g,
	 * the order is delete f, delete g, remove B, remove A. It sends what=0 per target and what=1
	 * with the deletion count.
	 */
	public static boolean ftpDelete(String[] targets, Handler h)
	{
		stopFtpDel=false;
		int deleted=0;
		for (String s: targets)
		{
	    	String name=nameOnly(s.substring(5),20); FTPFile f, first; String cfile, cdir, cname;
	    	first=ftpGetFile(s);
	    	if (first.isFile())
	    	{
	    		if (stopFtpDel) break;
		    	if (h!=null) Message.obtain(h, 0, "[File]  " + name).sendToTarget();
	    		if (ftpDeleteFile(s)) deleted++;
	    	}
	    	if (first.isDirectory())
	    	{
		    	if (h!=null) Message.obtain(h, 0, "[DIR]  " + name).sendToTarget();
	            FTPFile[] list;
	            Stack<String> dirlist = new Stack<String>(); dirlist.clear();
	    		dirlist.push(s);
	            HashSet<String> listed = new HashSet<String>();
	    		while (!dirlist.isEmpty() && !stopFtpDel)
	    		{
	    			// peek rather than pop, so each folder is tried again after its children have
	    			// been handled.
	    			cdir=dirlist.peek();
		    		if (ftpDeleteFolder(cdir)) {deleted++; dirlist.pop(); continue;}
		    		// a folder that stays after its contents were tried once is skipped, so the loop ends
		    		if (!listed.add(cdir)) {dirlist.pop(); continue;}
	            	try
	            	{
	            		// cdir keeps the "[FTP]" prefix for the helper methods, which strip it
	            		// themselves. It is stripped here only for the direct listFiles call.
	            		list = client.listFiles(cdir.substring(5));
		                for(int i=0; i<list.length; i++)
		                {
		    	    		if (stopFtpDel) break;
		                    f=list[i]; cname=f.getName();
		                    if (!cname.equals(".") && !cname.equals("..")) 
		                    {
			                	cfile=addSeparator(cdir)+cname;
			                	if (f.isDirectory()) dirlist.push(cfile);
			                	else
			                		if(ftpDeleteFile(cfile)) deleted++; 
		                    }
		                }
	            	}
	            	catch (Exception e) {} 
	    		}
	    	}
		}
		if (h!=null) Message.obtain(h, 1, deleted + " items deleted").sendToTarget();
		return true;
	}
	/**
	 * Removes one occurrence per item.
	 */
	public static String[] subtractStringArray(String[] array, String[] items)
	{
		ArrayList<String> al = new ArrayList<String>();
		for (String s : array) al.add(s);
		for (String s : items) al.remove(s);
		return al.toArray(new String[0]);
	}
	/**
	 * Concatenates the two arrays in order, keeping duplicates.
	 */
	public static String[] mergeStringArray(String[] array, String[] items)
	{
		ArrayList<String> al = new ArrayList<String>();
		for (String s : array) al.add(s);
		for (String s : items) al.add(s);
		return al.toArray(new String[0]);
	}
	
	
	/**
	 * Returns the last path component, ignoring a trailing separator: "/a/b/" gives "b", "file"
	 * gives "file", and "/" stays "/".
	 */
	public static String nameOnly(String fullPath)
	{
		if (fullPath.equals("/")) return fullPath;
		String name=fullPath;
		if (name.endsWith("/")) name=name.substring(0,name.length()-1);
		int split=name.lastIndexOf("/")+1;
		if (split>0) name = name.substring(split);
		return name;
	}
	public static String nameOnly(String fullPath, int maxLength)
	{
		String name = nameOnly(fullPath);
		// Keeps maxLength-1 characters and appends "..": with maxLength 20, a 25-character name
		// becomes 19 characters plus "..".
		if (maxLength>0 && maxLength<name.length()) name = name.substring(0,maxLength-1) + "..";
		return name;
	}
	/**
	 * Returns everything up to and including the last separator, after dropping a trailing one:
	 * "/a/b/c" and "/a/b/c/" both give "/a/b/". A string with no separator is returned unchanged.
	 */
	public static String pathOnly(String fullPath)
	{
		if (fullPath.equals("/")) return fullPath;
		String path=fullPath;
		if (path.endsWith("/")) path=path.substring(0,path.length()-1);
		int split=path.lastIndexOf("/")+1;
		if (split>0) path=path.substring(0, split);
		return path;
	}
	public static String addSeparator(String dirPath)
	{
		if (!dirPath.endsWith("/")) dirPath += "/";
		return dirPath;
	}
	public static String remSeparator(String dirPath)
	{
		// "/" is kept as it is, so the root never becomes an empty string.
		if (!dirPath.equals("/") && dirPath.endsWith("/")) dirPath = dirPath.substring(0,dirPath.length()-1);
		return dirPath;
	}
	public static String addQuotes(String arg)
	{
		// Wraps the argument in single quotes and writes each embedded single quote as '\'' so the
		// shell sees one literal word: it's becomes 'it'\''s'. An argument that already starts
		// with a double quote is passed as is.
		if (!arg.startsWith("\"")) arg="'" + arg.replace("'", "'\\''") + "'"; 
		return arg;
	}
	public static String remQuotes(String arg)
	{
		// Strips the first and last characters only when the argument starts with a double quote.
		if (arg.startsWith("\"")) arg=arg.substring(1,arg.length()-1); 
		return arg;
	}
	public static String getMimeGroup(String file)
	{
		// The extension is taken from the last dot. A name with no dot, or whose only dot is its
		// first character, gets no type.
		int p=file.lastIndexOf('.'); if (p<=0) return "";
		// The lists are matched by substring containment, so ".htm" and ".html" both map to
		// text/plain.
		String ext=file.substring(p).toLowerCase(); String m="";
		if (".apk".equals(ext)) m="application/vnd.android.package-archive";
		else if (".zip".equals(ext)) m="application/zip";
		else if (".txt.xml.html.htm".contains(ext)) m="text/plain";
		else if (".png.gif.jpg.bmp".contains(ext)) m="image/*";
		else if (".mp3.wav.ogg.amr".contains(ext)) m="audio/*";
		else if (".avi.mp4.mpg.3gp".contains(ext)) m="video/*";
		return m;
	}
	/**
	 * Picks the largest unit that fits by taking a logarithm. With si false, 1536 gives exp=1 and
	 * prefix "Ki", so "1.5 KiB"; with si true, 1500 gives "1.5 kB". Values below one unit print as
	 * bytes, for example "999 B".
	 */
	public static String readableSize(long bytes, boolean si) {
	    int unit = si? 1000 : 1024;
	    if (bytes < unit) return bytes + " B";
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si? "" : "i");
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
	// lists a directory through java.io instead of the shell
	public static String[] getFilelist(String dir, String ext, String[] exclude)
	{
		String[] list;
		try
		{
			// A path that is not a readable folder makes list return null; the exception is caught
			// and an empty array is returned. dir must end with a separator because names are
			// appended directly.
			File fdir = new File(dir); String[] list1;
			if (ext==null || ext=="" || ext=="*") list1 = fdir.list();
			else {FilenameFilter fext = new Ext(ext); list1 = fdir.list(fext);}
			ArrayList<String> al = new ArrayList<String>();
			for (String item : list1) al.add(dir + item);
			if (exclude != null) for (String item : exclude) al.remove(item);
			list = al.toArray(new String[0]);
	        Arrays.sort(list, String.CASE_INSENSITIVE_ORDER);
		}
		catch (Exception e) {list=new String[0];}
		return list;
	}
	/**
	 * Synchronous counterpart of the threaded getDirInfo. It returns {folders including the
	 * starting one, files, folders that failed to list}, and {0,1,0} for a single file. It is used
	 * to size the totals in copy and zip.
	 */
	public static int[] getDirInfo(String dir)
	{
		boolean isFtp=dir.startsWith("[FTP]"); int ndirs=0, nfiles=0, nskip=0;
		if (!isFtp)
		{
	    	File first = new File(dir); if (first.isFile()) return new int[]{0,1,0};
	    	File cdir; File[] list; ndirs=1;
	    	Stack<File> dirlist = new Stack<File>();
	    	dirlist.clear();
	    	dirlist.push(first);
	    	while (!dirlist.isEmpty())
	        	try
	        	{
	        		cdir=dirlist.pop();
		            list=cdir.listFiles();
			        for(File f : list)
			        {
			        	if (f.isDirectory())
			        	{
							dirlist.push(f);
							ndirs++;
			        	}
			        	else nfiles++;
			        }
	        	}
	        	catch (Exception e) {nskip++;}
		}
		//remote directory
		if (isFtp)
		{
		    FTPFile first = ftpGetFile(dir); if (first.isFile()) return new int[]{0,1,0};
		    ndirs=1;
		    Stack<String> dirlist = new Stack<String>();
		    dirlist.clear();
			dirlist.push(dir.substring(5));
			while (!dirlist.isEmpty())
			{
				try
				{
			    	String cdir=dirlist.pop();
			    	FTPFile[] listRemote = client.listFiles(cdir);
			    	for (FTPFile f : listRemote)
			    	{
			    		String name=f.getName();
				        if (!name.equals(".") && !name.equals("..")) 
				            if (f.isDirectory())
				        	{
								dirlist.push(cdir+"/"+name);
								ndirs++;
				        	}
				            else
				            	nfiles++;
			    	}
				}
				catch (Exception e) {nskip++;} 
			}
		}
		return new int[]{ndirs,nfiles,nskip};
	}
	public static boolean copyfile(File src, File dest)
	{
		boolean ok=false;
		try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dest))
		{
	        // Copies raw bytes with a 4096-byte buffer. The streams also close automatically when
	        // the try block ends.
	        int len; byte[] buf = new byte[0x1000];
	        while ((len = in.read(buf))>=0) out.write(buf,0,len);
	        out.flush(); in.close(); out.close(); ok=true;
		}
		catch (Exception e) {ok=false;}
		return ok;
	}
	/**
	 * Extracts the archive into a new folder named after it, minus its four-character extension:
	 * "/sdcard/x.zip" into "/sdcard/out" creates "/sdcard/out/x". It refuses with what=2 if that
	 * name already exists. It sends what=0 progress with arg1 current and arg2 total entries,
	 * what=1 at the end, or what=2 on any exception. stopZip is checked between entries.
	 */
	public static boolean unzip(String zipFile, String destDir, Handler h)
	{
		stopZip=false;
		File d = new File(addSeparator(destDir)+nameOnly(zipFile.substring(0,zipFile.length()-4)));
		if (d.exists()) {Message.obtain(h, 2, "File or folder already exists:\n\n" + (d.isDirectory()?"[DIR] " : "[File] ") + d.getName()).sendToTarget(); return false;}
		int cur=0, tot=0;
	    try
	    {
	    	d.mkdirs();
	    	Message.obtain(h, 0, cur, tot, "Preparing...").sendToTarget();
	        ZipFile zip = new ZipFile(zipFile); 
	        // ZipFile is opened only to count the entries for progress. The actual reading is done
	        // by the stream below.
	        tot = zip.size();
	        zip.close();
	        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
	        ZipEntry entry; int size; String entryName;
	        byte[] data=new byte[4096];
	        while ((entry=in.getNextEntry())!=null && !stopZip)
	        {
            	Message.obtain(h, 0, cur, tot, nameOnly(entry.getName(),23)).sendToTarget();
	        	cur++;
	        	File f = new File(d.getAbsolutePath() + File.separator + entry.getName());
	        	// Entries whose canonical path falls outside d, such as "../a", are passed over.
	        	if (!isInsideDir(d, f)) continue;
	        	if (!f.getParentFile().exists() ) f.getParentFile().mkdirs();
	        	if (entry.isDirectory()) f.mkdirs();
	        	else
	        	{
	        		entryName=entry.getName();
	        		// entries whose name ends with a dot are skipped
	        		if (! entryName.endsWith("."))
	        		{
		                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(d.getPath()+"/"+entryName), 4096);
		                while ((size=in.read(data, 0, 4096)) != -1) out.write(data, 0, size);
		                out.flush(); out.close();
	        		}
	        	}
	        }
	        in.close();
	    }
	    catch (Exception e) {
		    	Message.obtain(h, 2, cur, tot, "Could not unzip here").sendToTarget();
		    	return false;}
    	Message.obtain(h, 1, cur, tot, "Done").sendToTarget();
	    return true;
	}
	/**
	 * Lists the immediate children of a location inside a .zip or .apk, given either as the
	 * archive path or as "archive/inner/folder". Child folders end with "/" and duplicates are
	 * dropped. For "/sd/a.zip/res" with entries "res/x.png" and "res/d/y", it returns
	 * "/sd/a.zip/res/x.png" and "/sd/a.zip/res/d/".
	 */
	public static String[] browseZip(String path)
	{
		String s = remSeparator(path), zipPath, entryDir;
		int pZip = s.toLowerCase().indexOf(".zip"); int pApk = s.toLowerCase().indexOf(".apk");
		// ".zip" is chosen when it occurs and either ".apk" does not occur or ".zip" comes first;
		// every other case uses ".apk".
		String ext = (pZip>0 && pApk<0) || (pZip>0 && pApk>0 && pZip<pApk)? ".zip" : ".apk";
		if (s.toLowerCase().endsWith(ext)) {zipPath=s; entryDir="";}
		else
		{
			int pos=s.toLowerCase().indexOf(ext+"/");
			// pos+4 keeps the four-character extension in the archive path, and pos+5 skips the
			// separator after it.
			zipPath=s.substring(0,pos+4);
			entryDir=addSeparator(s.substring(pos+5));
		};
		ArrayList<String> list = new ArrayList<String>();
		try
		{
			int p; ZipEntry e;
	        ZipFile zip = new ZipFile(zipPath); String entryName;
	        Enumeration<? extends ZipEntry> entries = zip.entries(); 
	        while (entries.hasMoreElements())
	        {
	        	entryName = (e=entries.nextElement()).getName();
				if (entryName.startsWith(entryDir))
				{
					// Skips the entry for the listed folder itself.
					if (addSeparator(entryName).equals(entryDir)) continue;
					entryName = entryName.substring(entryDir.length());
					p=entryName.indexOf("/")+1;
					// Anything below a child folder is collapsed to that folder's name with a
					// trailing separator.
					entryName=p>0? addSeparator(entryName.substring(0,p)) : entryName;
					String item=addSeparator(zipPath) + entryDir + entryName;
					if (!list.contains(item)) list.add(item);
				}
	        }
	        zip.close();
		}
		catch (Exception e) {return new String[0];}
		return list.toArray(new String[0]);
	}
	/**
	 * Each path names an item inside an archive, and that entry plus everything under it is
	 * extracted into destDir, relative to the item's parent. For "/sd/a.zip/res/d", entry
	 * "res/d/y" is written as destDir + "d/y". It sends what=0 per entry, what=1 when all paths
	 * are done, and stops on the first failure with what=2.
	 */
	public static boolean extractFromZip(String[] paths, String destDir, Handler h)
	{
		stopZip=false;
		String zipPath, cntPath, s=addSeparator(destDir);
		int p;
		for (String path : paths)
		{
			if (stopZip) break;
			path = remSeparator(path);
			int pZip = path.toLowerCase().indexOf(".zip"); int pApk = path.toLowerCase().indexOf(".apk");
			int pos = (pZip>0 && pApk<0) || (pZip>0 && pApk>0 && pZip<pApk)? path.toLowerCase().indexOf(".zip/") : path.toLowerCase().indexOf(".apk/");
			zipPath=path.substring(0,pos+4);
			cntPath=path.substring(pos+5);
			try
			{
				ZipFile zip=new ZipFile(zipPath);
		        Enumeration<? extends ZipEntry> entries = zip.entries(); String paths2[]; String sum, entryName; ZipEntry e;
				while (entries.hasMoreElements() && !stopZip)
				{
					if ((e=entries.nextElement()).getName().equals(cntPath) || e.getName().startsWith(cntPath+"/"))
					{
						Message.obtain(h, 0, nameOnly((entryName=e.getName()),23)).sendToTarget();
						// Removes the inner parent path so the extracted item lands directly under
						// destDir.
						if (cntPath.contains("/")) entryName=entryName.substring(pathOnly(cntPath).length());
						if (!isInsideDir(new File(s), new File(s+entryName))) continue;
						// create the parent folders of the entry
						if (entryName.contains("/"))
						{
							paths2=entryName.split("/");
							// Creates each ancestor folder in turn: "d/e/f" creates "d/" and then
							// "d/e/".
							for (sum="", p=0; p<paths2.length-1; p++) {sum+=(paths2[p]+"/"); new File(s + sum).mkdirs();}
						}
						if (e.isDirectory()) new File(s+entryName).mkdirs();
						else if (!entryName.endsWith("."))
						{
				            File dest=new File(s+entryName);
							BufferedInputStream zin=new BufferedInputStream(zip.getInputStream(e));
				            BufferedOutputStream out=new BufferedOutputStream(new FileOutputStream(dest));
		        	        int size; byte[] data=new byte[4096];
			                while ((size=zin.read(data, 0, 4096))!=-1) out.write(data, 0, size);
			                out.flush();
			                out.close(); zin.close();
						}
					}
				}
				zip.close();
			}
			catch (Exception e) {Message.obtain(h, 2, "Could not extract here").sendToTarget(); return false;}
		}
		Message.obtain(h, 1, "Done").sendToTarget();
		return true;
	}
	/**
	 * Compares canonical paths so that ".." segments and symbolic links are resolved. Adding the
	 * separator keeps "/out2" from counting as inside "/out".
	 */
	private static boolean isInsideDir(File base, File f) throws IOException
	{
		String b = base.getCanonicalPath(), p = f.getCanonicalPath();
		return p.equals(b) || p.startsWith(addSeparator(b));
	}
	/**
	 * Writes a new archive and refuses with what=2 if destZip exists. A file becomes one entry
	 * under its own name. A folder is walked depth-first, with entries named relative to its
	 * parent so the folder name becomes the top level, and empty folders get explicit entries
	 * ending in a separator. Progress is sent as what=0 with arg1 current and arg2 total files,
	 * and what=1 at the end.
	 */
	public static boolean zip(String file, String destZip, Handler h)
	{
		stopZip=false;
		File d = new File(destZip);
		if (d.exists()) {Message.obtain(h, 2, "File or folder already exists:\n\n" + (d.isDirectory()?"[DIR] " : "[File] ") + d.getName()).sendToTarget(); return false;}
		int cur=0, tot=0, pathSplit;
		try
		{
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(destZip));
	        byte[] buffer = new byte[4096]; File cdir, first = new File(file);
	        if (first.isFile())
	        {
    	        Message.obtain(h, 0, cur, 1, nameOnly(first.getPath(),23)).sendToTarget();
	        	tot=1; int r; FileInputStream fis = new FileInputStream(first); ZipEntry entry = new ZipEntry(first.getName()); zos.putNextEntry(entry);
		        while((r = fis.read(buffer)) != -1) zos.write(buffer, 0, r);
		        fis.close();
		        cur=1;
	        }
	        if (first.isDirectory())
	        {
	        	File[] list; File f;
        		Message.obtain(h, 0, cur, tot, "Preparing...").sendToTarget();
	        	// The total counts files only, because only files advance cur.
	        	tot=getDirInfo(file)[1];
	        	// For "/sdcard/docs", pathOnly gives "/sdcard/" (8 chars), so "/sdcard/docs/a.txt"
	        	// becomes the entry "docs/a.txt".
	        	pathSplit=pathOnly(first.getPath()).length();
	            Stack<File> dirlist = new Stack<File>(); dirlist.clear();
		        dirlist.push(first);
		        while (!dirlist.isEmpty())
		        {
		        	cdir=dirlist.pop();
		            list=cdir.listFiles();
	            	if (list.length==0)
	            	{
	            		ZipEntry entry = new ZipEntry(cdir.getPath().substring(pathSplit)+File.separator);
	        	        zos.putNextEntry(entry);
	            	}
	            	else
	            	for (int i=0; i<list.length; i++)
	            	{
	            		// A stop ends the current listing, but the archive is still closed and
	            		// "Done" is sent, leaving a partial archive.
	            		if (stopZip) break;
	            		if ((f=list[i]).isFile())
	            		{
	            	        Message.obtain(h, 0, cur, tot, nameOnly(f.getPath(),23)).sendToTarget();
	            			int r; FileInputStream fis = new FileInputStream(f); ZipEntry entry = new ZipEntry(f.getPath().substring(pathSplit)); zos.putNextEntry(entry);
			                while((r = fis.read(buffer)) != -1) zos.write(buffer, 0, r);
			                fis.close();
			                cur++;
	            		}
	            		else dirlist.push(f);
	            	}
		        }
	        }
            zos.flush();
            zos.close();
	    } 
		catch (Exception e) {Message.obtain(h, 2, cur, tot, "Could not zip here").sendToTarget(); return false;}
	    Message.obtain(h, 1, cur, tot, "Done").sendToTarget();
		return true;
	}
	
	/**
	 * Returns {total, available, low-memory threshold, per-app memory class}, all in MB. The total
	 * comes from /proc/meminfo: "MemTotal: 2048000 kB" is cut to "2048000" and divided by 1024,
	 * giving 2000. The other values come from ActivityManager.
	 */
	public static int[] getRamInfo(Activity activity)
	{
		String tot = execsh("cat /proc/meminfo").toLowerCase();
		tot=tot.substring(tot.indexOf("memtotal")); tot=tot.substring(0,tot.indexOf("kb")-1); tot=tot.substring(tot.lastIndexOf(" ")+1);
		ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo(); am.getMemoryInfo(mi);
		int totMb = Integer.parseInt(tot)/1024;
		int freeMb = (int)(mi.availMem / 1024 / 1024);
		int lowMb = (int) (mi.threshold / 1024 / 1024);
		int heapMb = am.getMemoryClass();
		return new int[]{totMb, freeMb, lowMb, heapMb}; 
	}
	public static int[] getStorageInfo()
	{
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Casting to long before multiplying avoids int overflow: 4096-byte blocks times 1,000,000
		// blocks is 4,096,000,000 bytes, which is past the int limit, and only the MB result is
		// narrowed back to int.
		int mainTotMb = (int)(stat.getBlockSize() * (long)stat.getBlockCount() / 1048576);
		int mainFreeMb = (int)(stat.getBlockSize() * (long)stat.getAvailableBlocks() / 1048576);
		stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		int cardTotMb = (int)(stat.getBlockSize() * (long)stat.getBlockCount() / 1048576);
		int cardFreeMb = (int)(stat.getBlockSize() * (long)stat.getAvailableBlocks() / 1048576);
		return new int[]{mainTotMb, mainFreeMb, cardTotMb, cardFreeMb}; 
	}
	/**
	 * Runs the command as a separate process through Runtime.exec, outside the shared shell
	 * session. It reads stdout to the end and waits for exit. Runtime.exec splits the string on
	 * whitespace without a shell, so pipes and redirections are not interpreted. Any exception
	 * returns an empty string.
	 */
	public static String execsh(String command)
	{
		String cmd=command; if (!command.endsWith("\n")) cmd+="\n";
		String result="";
		try
		{
		    Process process = Runtime.getRuntime().exec(cmd);
		    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream())); 
		    StringBuffer sb = new StringBuffer();
		    char[] buffer = new char[4096];
		    for (int r; (r=br.read(buffer))>0; sb.append(buffer,0,r));
		    br.close();
		    process.waitFor();
			result=sb.toString().trim();
		}
		catch (Exception e) {return result;}
		return result;
	}
	/**
	 * Filename filter that prepends a dot, so Ext("txt") accepts names ending in ".txt".
	 * getFilelist uses it when an extension is given.
	 */
	static public class Ext implements FilenameFilter
	{
		String ext;
		public Ext(String ext) {this.ext = "." + ext;}
		public boolean accept(File dir, String name) {return name.endsWith(ext);}
	}
}
