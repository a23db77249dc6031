/*
 * Mutable holder for the mail connection settings that a MailAccessor implementation reads. Every
 * field starts at the Java default (null, false or 0), and nothing here validates or fills in
 * values. An unset server therefore stays null and an unset port stays 0 until the accessor deals
 * with them.
 */
package kd.fi.er.business.mailinvoice.accessor;

/**
 * 邮箱访问上下文：邮箱服务商类型、协议、服务器与端口、账号与凭据。
 * <p>
 * protocol 取 "imap" 或 "pop3"（其它值按 imap 处理）；服务器为空、端口为 0 时由访问器
 * 按 providerType 的预置配置补齐。authType 为 "oauth2" 时 credential 为访问令牌，否则为密码/授权码。
 */
public class MailAccessorContext {

    private String providerType;
    private String protocol;
    /**
     * False until setSsl is called.
     */
    private boolean ssl;
    private String emailAddress;
    /**
     * Kept as given and returned unchanged by its getter, so the password or token sits in plain
     * text for as long as this object lives.
     */
    private String credential;
    private String authType;
    private String imapServer;
    private int imapPort;
    /**
     * The POP3 pair is held separately from the IMAP pair. Both can be set at once, and protocol
     * decides which pair applies.
     */
    private String pop3Server;
    private int pop3Port;

    public String getProviderType() {
        return providerType;
    }

    public void setProviderType(String providerType) {
        this.providerType = providerType;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getCredential() {
        return credential;
    }

    public void setCredential(String credential) {
        this.credential = credential;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getImapServer() {
        return imapServer;
    }

    public void setImapServer(String imapServer) {
        this.imapServer = imapServer;
    }

    public int getImapPort() {
        return imapPort;
    }

    public void setImapPort(int imapPort) {
        this.imapPort = imapPort;
    }

    public String getPop3Server() {
        return pop3Server;
    }

    public void setPop3Server(String pop3Server) {
        this.pop3Server = pop3Server;
    }

    public int getPop3Port() {
        return pop3Port;
    }

    public void setPop3Port(int pop3Port) {
        this.pop3Port = pop3Port;
    }
}
