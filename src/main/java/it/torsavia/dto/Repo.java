/*
 * Active Objects entity holding one managed Git repository: its remote URL, credentials, the
 * authentication method, its SSH key pair and where its working copy lives. folder is the name
 * given by the user, and realFolder is the full path that Git operations open.
 */
package it.torsavia.dto;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface Repo extends Entity {

    public String getUrl();
    public void setUrl(String url);

    public String getUsername();
    public void setUsername(String username);

    public String getPassword();
    public void setPassword(String password);

    public String getFolder();
    public void setFolder(String folder);

    public String getRealFolder();
    public void setRealFolder(String folder);

    public String getAuthMethod();
    public void setAuthMethod(String authMethod);

    /**
     * Key text can run to several lines. UNLIMITED lets it grow beyond the default string column
     * length.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getPrivateKey();
    public void setPrivateKey(String privateKey);

    @StringLength(StringLength.UNLIMITED)
    public String getPublicKey();
    public void setPublicKey(String publicKey);
}
