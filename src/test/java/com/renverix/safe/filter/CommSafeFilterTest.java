/*
 * Starts one embedded Jetty server on a free port and serves the project's webapp three times: at
 * the root, at /app, and from an unextracted war at /packed. Each test then sends raw HTTP/1.0
 * requests over a socket and checks the status code and headers in the returned text. The server
 * is built once in startServer before any test runs and is stopped after all of them. Because the
 * static server and port are shared, session state also carries across tests. get builds each
 * request and reads until the server closes the connection, and status takes the code from the
 * status line.
 */
package com.renverix.safe.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.session.DefaultSessionIdManager;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 安全过滤器测试
 * <br>内嵌Jetty加载项目自身的web.xml和配置文件, 以真实HTTP请求逐项验证过滤器的职责
 */
public class CommSafeFilterTest
{
    /**
     * 与src/main/webapp一同提供的临时目录, 含目录dir、文件page.txt和dir/page.txt, 以及未解压的包packed.war
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    
    /**
     * 内嵌Jetty服务器
     */
    private static Server server = null;
    
    /**
     * 服务器实际监听的端口
     */
    private static int port;
    
    /**
     * <p>在空闲端口启动Jetty, 应用部署在 /、/app 以及未解压的 /packed 下
     * @throws Exception
     */
    @BeforeClass
    public static void startServer() throws Exception
    {
        // These entries exist only in the temporary folder, which is layered behind
        // src/main/webapp, so /dir is a real directory and /dir/page.txt a real file in the served
        // base.
        folder.newFolder("dir");
        Files.write(folder.newFile("page.txt").toPath(), "hello".getBytes("UTF-8"));
        Files.write(folder.newFile("dir/page.txt").toPath(), "hello".getBytes("UTF-8"));
        
        File war = folder.newFile("packed.war");
        try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war)))
        {
            zip.putNextEntry(new ZipEntry("WEB-INF/"));
            for(String name : new String[] {"WEB-INF/web.xml", "WEB-INF/safe-config.xml"})
            {
                zip.putNextEntry(new ZipEntry(name));
                // The path is relative to the working directory, so the tests must run from the
                // project root for these config files to be found.
                zip.write(Files.readAllBytes(new File("src/main/webapp", name).toPath()));
            }
            zip.putNextEntry(new ZipEntry("page.txt"));
            zip.write("hello".getBytes("UTF-8"));
        }
        
        server = new Server(0);
        // The collection searches src/main/webapp first and the temporary folder second, so the
        // root and /app see files from both.
        Resource webapp = new ResourceCollection(
                Resource.newResource(new File("src/main/webapp")),
                Resource.newResource(folder.getRoot()));
        WebAppContext app = context("/app", webapp);
        // The jar: URL ending in !/ points at the root inside the war archive.
        WebAppContext packed = context("/packed", Resource.newResource("jar:" + war.toURI() + "!/"));
        // Without extraction, resources are served from inside the archive, which checks that the
        // filter also handles entries that have no file on disk.
        packed.setExtractWAR(false);
        server.setHandler(new ContextHandlerCollection(context("/", webapp), app, packed));
        
        // /app 的会话ID带节点路由(如 Tomcat 的 jvmRoute), 含规则之外的字符 .
        DefaultSessionIdManager routedIds = new DefaultSessionIdManager(server)
        {
            @Override
            public String newSessionId(long seedTerm)
            {
                // Ids come out as something like abc123.route1, whose dot falls outside
                // [0-9a-zA-Z].
                return super.newSessionId(seedTerm) + ".route1";
            }
        };
        server.addBean(routedIds);
        // Only /app's session handler gets the routed ids, so / and /packed keep the default ids.
        app.getSessionHandler().setSessionIdManager(routedIds);
        
        server.start();
        // Index 0 is the single connector that new Server(0) creates.
        port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
    }
    
    /**
     * <p>创建应用
     * @param contextPath 应用路径
     * @param base 应用的根资源
     * @return 应用
     */
    private static WebAppContext context(String contextPath, Resource base)
    {
        // No descriptor is set, so the context reads WEB-INF/web.xml from its base resource.
        WebAppContext context = new WebAppContext();
        context.setContextPath(contextPath);
        context.setBaseResource(base);
        return context;
    }
    
    /**
     * <p>停止Jetty
     * @throws Exception
     */
    @AfterClass
    public static void stopServer() throws Exception
    {
        server.stop();
    }
    
    /**
     * <p>omp: 设置P3P, 目录(应用根路径除外)返回404, 应用不在根路径下或目录名经URL编码时亦然
     */
    @Test
    public void ompSetsP3pAndHidesDirectories() throws IOException
    {
        String response = get("/");
        assertEquals(200, status(response));
        assertTrue(response.contains("\r\nP3P: CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'\r\n"));
        
        // %69 decodes to i, so /d%69r/ reaches /dir/. /app/dir/ is the same directory under a
        // non-root context, and /app/ is that context's own root, which stays reachable.
        assertEquals(404, status(get("/dir")));
        assertEquals(404, status(get("/d%69r/")));
        assertEquals(404, status(get("/app/dir/")));
        assertEquals(200, status(get("/app/")));
        assertEquals(200, status(get("/packed/page.txt")));
    }
    
    /**
     * <p>Set-Cookie为当前会话的 JSESSIONID=...;Path=应用路径;HttpOnly, 会话ID不符合规则时保留容器自身的Cookie
     */
    @Test
    public void setsHttpOnlySessionCookie() throws IOException
    {
        String response = get("/dir/page.txt");
        Matcher matcher = Pattern.compile("\r\nSet-Cookie: JSESSIONID=(\\w+);Path=/;HttpOnly\r\n").matcher(response);
        assertTrue(matcher.find());
        // indexOf equal to lastIndexOf means exactly one Set-Cookie header, so the container's
        // cookie was not also sent.
        assertEquals(response.indexOf("Set-Cookie:"), response.lastIndexOf("Set-Cookie:"));
        
        // 带回该ID时, 仍是同一会话
        String sessionId = matcher.group(1);
        // When the same id is sent back, the response must set that same id again, showing that
        // the session was reused rather than replaced.
        response = get("/page.txt", "Cookie: JSESSIONID=" + sessionId);
        assertTrue(response.contains("\r\nSet-Cookie: JSESSIONID=" + sessionId + ";Path=/;HttpOnly\r\n"));
        
        // 会话ID带节点路由时, 仍是容器自身的会话Cookie
        response = get("/app/page.txt");
        // The regex checks only the prefix with .route1, not Path or HttpOnly, because the
        // container's own cookie is expected here.
        assertTrue(Pattern.compile("\r\nSet-Cookie: JSESSIONID=\\w+\\.route1").matcher(response).find());
    }
    
    /**
     * <p>URL中的jsessionid不符合[0-9a-zA-Z]*时返回404
     */
    @Test
    public void refusesInvalidJsessionidInUrl() throws IOException
    {
        // The hyphen breaks the [0-9a-zA-Z]* rule.
        assertEquals(404, status(get("/page.txt;jsessionid=abc-123")));
        assertEquals(200, status(get("/page.txt;jsessionid=abc123")));
    }
    
    /**
     * <p>参数值含特殊字符(不区分大小写)时返回404, 全局白名单参数除外
     */
    @Test
    public void refusesSpecialCharsOutsideGlobalWhiteList() throws IOException
    {
        assertEquals(404, status(get("/page.txt?q=%3C")));
        // %3C is <. The uppercase SCRIPT checks that matching ignores case, and content is
        // expected to be a globally whitelisted parameter.
        assertEquals(404, status(get("/page.txt?q=SCRIPT")));
        assertEquals(200, status(get("/page.txt?content=%3C")));
    }
    
    /**
     * <p>URL白名单只在配置的URL下放行
     */
    @Test
    public void allowsUrlWhiteListOnlyAtItsUrl() throws IOException
    {
        // %27 is a single quote. keyword passes at / but fails at /page.txt.
        assertEquals(200, status(get("/?keyword=%27")));
        assertEquals(404, status(get("/page.txt?keyword=%27")));
    }
    
    /**
     * <p>正常请求交给下一个filter, 直到资源本身
     */
    @Test
    public void passesCleanRequestDownTheChain() throws IOException
    {
        String response = get("/page.txt?q=hello");
        assertEquals(200, status(response));
        // The body must be exactly the file's text after the blank line that ends the headers.
        assertTrue(response.endsWith("\r\n\r\nhello"));
    }
    
    /**
     * <p>发送GET请求, Host为配置中URL白名单的 localhost:8080
     * @param target 请求路径
     * @param headers 附加的请求头
     * @return 完整的响应
     * @throws IOException
     */
    private static String get(String target, String... headers) throws IOException
    {
        StringBuilder request = new StringBuilder("GET " + target + " HTTP/1.0\r\nHost: localhost:8080\r\n");
        for(String header : headers)
        {
            request.append(header).append("\r\n");
        }
        request.append("\r\n");
        
        try(Socket socket = new Socket("localhost", port))
        {
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes("UTF-8"));
            out.flush();
            
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int length;
            while((length = in.read(bytes)) != -1)
            {
                buffer.write(bytes, 0, length);
            }
            return buffer.toString("UTF-8");
        }
    }
    
    /**
     * <p>取得响应的状态码
     * @param response 完整的响应
     * @return 状态码
     */
    private static int status(String response)
    {
        // The prefix HTTP/1.x plus a space is nine characters, so for HTTP/1.1 404 Not Found,
        // substring(9, 12) gives 404.
        return Integer.parseInt(response.substring(9, 12));
    }
}
