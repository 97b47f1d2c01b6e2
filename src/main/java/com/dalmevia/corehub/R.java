package com.dalmevia.corehub;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 0x7f050057;
    public static int uihs_login_garage = 0x7f050065;
  }

  public static final class layout {
    private layout() {}

    public static int view_rtsp_player = 0x7f090013;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0b0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_UIHS = 0x7f0c0028;
  }

  public static final class xml {
    private xml() {}

    /** <p>Automatic backup of the app data into user's google drive account.</p>
<pre>&lt;full-backup-content&gt;
 &lt;!--
    &lt;include domain="[domain]" path="[relative path]"/&gt;
    &lt;exclude domain="[domain]" path="[relative path]"/&gt;
 --&gt;
&lt;/full-backup-content&gt;</pre>
     */
    public static int backup_rules = 0x7f0e0000;
    /** <p>Automatic transfers and backups of the app data between devices.</p>
<pre>&lt;data-extraction-rules&gt;
    &lt;cloud-backup&gt;
        &lt;!--
            Add one or more &lt;include&gt; or &lt;exclude&gt; elements to
            configure which data is backed up to the
            user&apos;s Google Drive account.
            &lt;include domain="[domain]" path="[relative path]"/&gt;
            &lt;exclude domain="[domain]" path="[relative path]"/&gt;
        --&gt;
    &lt;/cloud-backup&gt;

    &lt;device-transfer&gt;
        &lt;!-- Same syntax as the &lt;cloud-backup&gt; element --&gt;
    &lt;/device-transfer&gt;
&lt;/data-extraction-rules&gt;</pre>
     */
    public static int data_extraction_rules = 0x7f0e0001;
  }
}
