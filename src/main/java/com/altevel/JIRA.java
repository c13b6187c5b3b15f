/*
 * Console helper that fills in missing Russian translations. For each key in the English file that
 * is absent from the Russian file, it shows the English text, reads a reply from standard input
 * and adds it to both the Russian file and an update file. Both files are rewritten after every
 * answer, so answers given before an interruption are kept.
 */
package com.altevel;

import com.altevel.utils.Properties;

import java.io.File;
import java.io.FileOutputStream;

public class JIRA {

  public static void main(String[] args) throws Exception{
    Properties en = new Properties();
    en.load(new File("D:\\Temp\\jira\\JiraWebActionSupport_en_UK.properties"));
    
    Properties ru = new Properties();
    ru.load(new File("D:\\Temp\\jira\\JiraWebActionSupport_ru_RU.properties"));

    Properties up = new Properties();
    File file = new File("D:\\Temp\\jira\\update.properties");
    // The update file is optional. On the first run it starts empty.
    if( file.exists() ) up.load(file);

    System.out.println(ru.stringPropertyNames().size()+"/"+en.stringPropertyNames().size());

    for (String key : en.stringPropertyNames()) {
      if (ru.containsKey(key)) continue;
      String value = read( en.getProperty(key) );
      // An empty or blank reply leaves the key untranslated and writes nothing.
      if( value.length() > 0 ) {
        System.out.println("\t"+value);
        up.setProperty(key,value);
        up.store(new FileOutputStream("D:\\Temp\\jira\\update.properties"), "");

        ru.setProperty(key,value);
        ru.store(new FileOutputStream("D:\\Temp\\jira\\JiraWebActionSupport_ru_RU.properties"), "");
      }
    }
  }


  /**
   * Reads one chunk of at most 1024 bytes from standard input, decodes it as windows-1251 and
   * trims it, so the trailing newline is dropped.
   */
  private static String read(String key) throws Exception{
    System.out.print(key+": ");
    byte[] b = new byte[1024];
    int c = System.in.read(b);
    byte[] v = new byte[c];
    System.arraycopy(b, 0, v, 0, c);
    return new String(v,"windows-1251").trim();
  }
}
