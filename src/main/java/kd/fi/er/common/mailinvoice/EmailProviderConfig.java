/*
 * Keeps one provider's preset IMAP and POP3 host and port as final values fixed at construction
 * and exposed only through getters; nothing here validates them.
 */
package kd.fi.er.common.mailinvoice;

/**
 * 邮箱服务商预置配置：IMAP / POP3 服务器地址与端口。
 * 服务器为 null、端口为 0 表示未预置，由调用方使用上下文或缺省值。
 */
public class EmailProviderConfig {

    private final String imapServer;
    private final int imapPort;
    private final String pop3Server;
    private final int pop3Port;

    /**
     * Parameter order is IMAP host, IMAP port, POP3 host, POP3 port; swapping the two pairs still
     * compiles.
     */
    public EmailProviderConfig(String imapServer, int imapPort, String pop3Server, int pop3Port) {
        this.imapServer = imapServer;
        this.imapPort = imapPort;
        this.pop3Server = pop3Server;
        this.pop3Port = pop3Port;
    }

    public String getImapServer() {
        return imapServer;
    }

    public int getImapPort() {
        return imapPort;
    }

    public String getPop3Server() {
        return pop3Server;
    }

    public int getPop3Port() {
        return pop3Port;
    }
}
