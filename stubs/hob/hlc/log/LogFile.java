// Stand-in for the hob.hlc.log log writer: one text file, a line per entry.
package hob.hlc.log;

import hob.tools.PNode;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFile
{
	private File file;

	/** opens dir + name + . + extension from the node for appending */
	public synchronized boolean initialize(PNode settings, String module)
	{
		File f = new File(settings.readString("dir", ".") + settings.readString("name", "logfilename")
				+ "." + settings.readString("extension", "txt"));
		f.getParentFile().mkdirs();
		try
		{
			new FileWriter(f, true).close();
		}
		catch (Exception e)
		{
			System.out.println("LogFile: " + e);
			return false;
		}
		file = f;
		return true;
	}

	/** appends one line: server time, level, module, code, the params, other columns; null before initialize */
	public synchronized String writeLog(int level, int module, int code, String params, String other)
	{
		if (file == null)
			return null;
		String line = getServerTime() + "\t" + level + "\t" + module + "\t" + code + "\t"
				+ (params == null ? "" : params.replace('\u0007', '|')) + "\t" + (other == null ? "" : other);
		try
		{
			FileWriter out = new FileWriter(file, true);
			out.write(line + System.lineSeparator());
			out.close();
		}
		catch (Exception e)
		{
			System.out.println("LogFile: " + e);
		}
		return line;
	}

	public synchronized String readLog(PNode options)
			throws Exception
	{
		return file == null ? "" : new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	public String getLogHeader()
	{
		return "time\tlevel\tmodule\tcode\tparameters\tother";
	}

	public String getServerTime()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** no mail server on these machines */
	public boolean initEmail(PNode settings)
	{
		return false;
	}
}
