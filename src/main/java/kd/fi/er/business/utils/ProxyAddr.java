package kd.fi.er.business.utils;

/**
 * 代理服务器地址（主机名、端口），由 er_stdconfig 的 httpProxy 参数（hostname:port）解析而来，
 * 见 ErStdConfig.getHttpProxy。
 */
public class ProxyAddr {

    /** 主机名 */
    public final String hostname;
    /** 端口 */
    public final int port;

    public ProxyAddr(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }
}
