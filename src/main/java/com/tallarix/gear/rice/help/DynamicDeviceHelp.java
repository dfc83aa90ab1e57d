package com.tallarix.gear.rice.help;

import com.tallarix.gear.rice.GearRicePlugin;
import com.tallarix.gear.rice.help.internal.AllowedTypesFilter;
import com.tallarix.gear.rice.help.internal.DeviceHelpResource;
import com.tallarix.gear.rice.help.internal.ManualFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.help.IContext2;
import org.eclipse.help.IHelpResource;

/**
 * This class represents a Device Help topic
 *
 */
public class DynamicDeviceHelp implements IContext2 {

  private IHelpResource[] resources;
  private String title;
  private String deviceTypeName;
  private String fixedDeviceType;
  /**
   * Set from a description file when one is read. Otherwise a default sentence that names the
   * title is used.
   */
  String helpText = null;

  /**
   * Builds help directly from a manual file, taking the title and device names from the file name.
   */
  public DynamicDeviceHelp(File helpFile) throws Exception {

    resources = processHelpFile(helpFile, null, null);

    if (helpText == null)
      helpText = "See link(s) below for help information related to the " + title + ".";

  }

  /**
   * With a null title, getTitle falls back to the device type name.
   */
  public DynamicDeviceHelp(String contextID, String locale) throws Exception {

    this(null, contextID, locale);
  }

  public DynamicDeviceHelp(String title, String contextID, String locale) throws Exception {
    int start, breakPoint;
    this.title = title;

    String deviceVersion = null;

    deviceTypeName = contextID;
    // Parses a contextID separated by "<br>". For example, "A<br>B-C<br>1-2" gives version "1_2"
    // and device type "B-C". "B-C<br>1-2" gives the same result. Without "<br>", the whole ID is
    // the device type.
    if (deviceTypeName.indexOf("<br>") >= 0) {
      start = deviceTypeName.lastIndexOf("<br>");
      deviceVersion = deviceTypeName.substring(start + 4);
      deviceVersion = deviceVersion.replace('-', '_');

      // When "<br>" starts the ID, start - 1 is -1, nothing is found, and the device type becomes
      // empty.
      breakPoint = deviceTypeName.lastIndexOf("<br>", start - 1);
      if (breakPoint >= 0)
        deviceTypeName = deviceTypeName.substring(breakPoint + 4, start);
      else
        deviceTypeName = deviceTypeName.substring(0, start);
    }
    fixedDeviceType = deviceTypeName.replace('-', '_').toLowerCase();

    // The lookup uses the type without a version. The version suffix is added afterwards, so the
    // hash key becomes, for example, "b_c-1_2".
    File matchFile = GearRicePlugin.getDefault().getOpenGearHelpManager().getOpenGearHelpFile(fixedDeviceType, deviceVersion,
        locale);
    if (deviceVersion != null && deviceVersion.length() > 0) {
      fixedDeviceType += "-" + deviceVersion;
    }
    resources = processHelpFile(matchFile, deviceVersion, locale);

    if (helpText == null)
      helpText = "See link(s) below for help information related to the " + this.title + ".";

  }

  /**
   * Resolves a manual file, link file or directory into help resources. This never returns null:
   * it returns an empty array when nothing resolves.
   */
  protected IHelpResource[] processHelpFile(File matchFile, String version, String locale) throws Exception {
    ManualFile manFile;
    if (matchFile != null) {
      manFile = new ManualFile(matchFile);
      if (title == null)
        title = manFile.getName();
      if (deviceTypeName == null)
        deviceTypeName = manFile.getName();
      // Only set here on the file-constructor path, with the file's version info appended after
      // "-".
      if (fixedDeviceType == null) {
        String versionInfo = manFile.getVersionInfo();
        if (versionInfo == null)
          fixedDeviceType = deviceTypeName.replace('-', '_').toLowerCase();
        else if (versionInfo.length() > 0)
          fixedDeviceType = deviceTypeName.replace('-', '_').toLowerCase() + "-" + versionInfo;
      }
      // A .helplink file names other manuals, one per line. Each part missing from a line comes
      // from the link file's own name, then from the requested version or locale. The first line
      // that resolves to a non-link file wins, so links to other links are not followed.
      if (IOpenGearHelpManager.TYPE_LINK_FILE.equals(manFile.getExtension())) {
        FileInputStream fis = null;
        try {
          fis = new FileInputStream(matchFile);
          // Cleared so that the loop stops at the first resolved target. If no line resolves, the
          // result is empty.
          matchFile = null;
          BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
          while (reader.ready() && matchFile == null) {

            String newProduct = reader.readLine();
            if (newProduct != null) {

              newProduct = newProduct.trim();
              ManualFile newFile = new ManualFile(newProduct);
              String devicePart = manFile.getDeviceInfo();
              if (newFile.getDeviceInfo() != null && newFile.getDeviceInfo().length() > 0)
                devicePart = newFile.getDeviceInfo();

              String verPart = manFile.getVersionInfo();
              if (newFile.getVersionInfo() != null && newFile.getVersionInfo().length() > 0)
                verPart = newFile.getVersionInfo();
              if (verPart == null)
                verPart = version;

              String localePart = manFile.getLocaleInfo();
              if (newFile.getLocaleInfo() != null && newFile.getLocaleInfo().length() > 0)
                localePart = newFile.getLocaleInfo();
              if (localePart == null)
                localePart = locale;

              matchFile = GearRicePlugin.getDefault().getOpenGearHelpManager().getOpenGearHelpFile(devicePart, verPart, localePart);
              if (matchFile != null) {
                if (IOpenGearHelpManager.TYPE_LINK_FILE.equals(ManualFile.getExtension(matchFile.getName())))
                  matchFile = null;
              }
            }

          }

          reader.close();
          fis.close();
          fis = null;

        } finally {
          if (fis != null) {
            fis.close();
          }

        } // finally
      }
    }

    // For a directory, .description.txt takes priority over _description.txt. Its lines are joined
    // with "\n", and read errors keep the default text.
    if (matchFile != null && matchFile.isDirectory()) {
      // Get any description

      File descFile = new File(matchFile, ".description.txt");
      if (!descFile.exists())
        descFile = new File(matchFile, "_description.txt");

      if (descFile.exists()) {
        FileInputStream fis = null;
        BufferedReader br = null;

        try {
          StringBuffer sb = new StringBuffer();

          fis = new FileInputStream(descFile);
          br = new BufferedReader(new InputStreamReader(fis));
          while (br.ready()) {
            if (sb.length() > 0)
              sb.append("\n");

            sb.append(br.readLine());
          }
          helpText = sb.toString();
        } catch (Exception exc) {

        } finally {
          if (fis != null) {
            try {
              fis.close();
            } catch (Exception exc) {
            }
          }

          if (br != null) {
            try {
              br.close();
            } catch (Exception exc) {
            }
          }

        }
      }

      // Files named after the directory come first, then "index" files. After sorting, only the
      // first file becomes the resource.
      String[] allowedTypes = GearRicePlugin.getDefault().getOpenGearHelpManager().getAllowedTypes();
      File[] returnedFiles = matchFile.listFiles(new AllowedTypesFilter(matchFile.getName(), allowedTypes, false));
      if (returnedFiles == null || returnedFiles.length == 0) {
        returnedFiles = matchFile.listFiles(new AllowedTypesFilter("index", allowedTypes, false));
      }

      DeviceHelpResource deviceHelp;
      if (returnedFiles != null && returnedFiles.length > 0) {
        // Files with an extension sort before files without one. Files with the same extension
        // sort by name, ignoring case. Otherwise the extension listed earlier in allowedTypes
        // sorts first.
        Arrays.sort(returnedFiles, new Comparator<File>() {

          @Override
          public int compare(File o1, File o2) {
            String ext1 = getExtension(o1.getName());
            String ext2 = getExtension(o2.getName());
            if (ext1 == null && ext2 != null)
              return 1;
            if (ext1 != null && ext2 == null)
              return -1;
            if (ext1 == ext2 || ext1.equals(ext2)) {
              return o1.getName().compareToIgnoreCase(o2.getName());
            }
            for (int i = 0; i < allowedTypes.length; i++) {
              boolean matchF1 = ext1.equals(allowedTypes[i]);
              boolean matchF2 = ext2.equals(allowedTypes[i]);
              if (matchF1 && !matchF2)
                return -1;
              else if (!matchF1 && matchF2)
                return 1;
            }
            return 0;
          }

          public String getExtension(String name) {
            if (name != null) {
              int dotIndex = name.lastIndexOf('.');
              if (dotIndex >= 0) {
                // Returns the extension with its dot, in lowercase, so "Guide.PDF" gives ".pdf".
                return name.substring(dotIndex).toLowerCase();
              }
            }
            return null;
          }
        });

        deviceHelp = new DeviceHelpResource(deviceTypeName, returnedFiles[0]);
        return new IHelpResource[] { deviceHelp };
      } else {
        // When neither a named file nor an index file matches, every allowed file becomes a
        // resource, sorted by name ignoring case.
        returnedFiles = matchFile.listFiles(new AllowedTypesFilter(null, allowedTypes, false));
        if (returnedFiles != null) {

          Arrays.sort(returnedFiles, new Comparator<File>() {

            @Override
            public int compare(File o1, File o2) {
              return o1.getName().compareToIgnoreCase(o2.getName());
            }

          });

          IHelpResource[] resources = new IHelpResource[returnedFiles.length];
          for (int i = 0; i < returnedFiles.length; i++) {
            resources[i] = new DeviceHelpResource(returnedFiles[i]);
          }
          return resources;
        }
      }

    } else if (matchFile != null) {
      // A plain file becomes a single resource labelled with the title.
      return new IHelpResource[] { new DeviceHelpResource(title, matchFile) };
    }
    return new IHelpResource[0];
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof DynamicDeviceHelp) {
      if (fixedDeviceType.equals(((DynamicDeviceHelp) obj).fixedDeviceType)) {
        return true;
      }
      return false;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Keyed on fixedDeviceType, which includes any version suffix.
    return fixedDeviceType.hashCode();
  }

  /**
   * Returns a list of help resources that are related to this context.
   *
   * @return the related help resources
   *
   */

  public IHelpResource[] getRelatedTopics() {
    return resources;
  }

  /**
   * Returns the text of this element in plain text form. The text uses proper
   * capitalizations and spaces, using an apostrophe ( ' ) for quote characters.
   * This method should return null if getStyledText() returns null.
   *
   * @return the formatted text of this element, or null if this element has no
   *         text
   */

  public String getText() {
    return helpText;
  }

  /**
   * Return the category for the given help resource, or null, if this context
   * does not have categories.
   *
   * @param topic the help resource to get the category for
   * @return the category for the given help resource, or null, if this context
   *         does not have categories
   *
   */

  public String getCategory(IHelpResource topic) {
    return null;
  }

  /**
   * Returns the formatted text of this element. The text may contain the
   * following tags: <div>, <p>, <br>, <b>, <i>, <ul>, <ol>, <li>. The paragraph
   * separator is two or more <br> tags and so are list items ( <li> ). Avoid
   * using any other tags. Avoid using the tabulator. Each list will automatically
   * create a left indentation of one tabulator position (4 characters). Any line
   * that starts with a tab will appear with a hanging indent.
   * <p>
   * For example, this text:<br>
   * <blockquote>
   *
   * <pre>
   * &lt;li&gt;This is item one. &lt;br&gt;More text on a second line.&lt;br&gt; &lt;br&gt;Another paragraph of item one. 
   * &lt;li&gt;This is item two.  
   * </pre>
   *
   * </blockquote>will be displayed as something like this:
   * <blockquote>
   * 1. This is item one. More text on a second line.
   * <p>
   * Another paragraph of item one.
   * <p>
   * 2. This is item two.
   * </blockquote>
   *
   * @return the formatted text of this element, or null if this element has no
   *         text
   */
  @Override
  public String getStyledText() {
    return getText();
  }

  /**
   * Gets the title of this context.
   * 
   * @return the title
   */
  public String getTitle() {
    // An explicit title takes priority over the device type name.
    if (title != null)
      return title;
    else
      return deviceTypeName;

  }
}
