/*
 * Runs the plugin end to end over HTTP: before each test a local remote gets a master commit and a
 * feature branch one commit ahead, a JGit daemon serves it on a free localhost port, and
 * JiraStandIn starts the servlet in a fresh home under the temporary folder. All requests go
 * through one client that keeps the session cookie and follows redirects. Tests check the rendered
 * HTML, the clone under home/scripts/<folder> or its git config, and Jira's side through
 * JiraStandIn's public fields such as license, loggedInUser and repoService.
 */
package it.torsavia.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.event.events.PluginUninstallingEvent;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jira.JiraStandIn;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.git.GitLocationResolver;
import org.apache.sshd.git.pack.GitPackCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.Daemon;
import org.eclipse.jgit.transport.resolver.FileResolver;
import org.eclipse.jgit.util.FS;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each job of the plugin over HTTP, against the servlet as the stand-in Jira wires it, licensed by the
// test's own call; the remote is a repository served by a git daemon on localhost.
class ReposServletTest {
    /**
     * JUnit gives each test a new empty folder, which holds the remote under remotes, the Jira
     * home under home and, for the SSH test, the host key and .ssh.
     */
    @TempDir
    Path temp;
    private JiraStandIn jira;
    private HttpClient client;
    private Git remote;
    /**
     * the tip of the feature branch, which a local branch made from origin/feature must point at.
     */
    private RevCommit featureCommit;
    private Daemon daemon;
    private String gitUrl;

    @BeforeEach
    void start() throws Exception {
        // a repository with a work tree, so commit() can write files into it; the daemon finds it
        // by the path /remote.git under remotes.
        remote = Git.init().setDirectory(temp.resolve("remotes/remote.git").toFile()).call();
        commit("README", "first commit");
        // feature gets one commit that master lacks, and checking out master again leaves master
        // as the remote's HEAD, so a clone checks out master and shows only "first commit".
        remote.checkout().setCreateBranch(true).setName("feature").call();
        featureCommit = commit("feature.txt", "feature work");
        remote.checkout().setName("master").call();
        // port 0 lets the system pick a free port, which gitUrl reads back once the daemon runs.
        daemon = new Daemon(new InetSocketAddress("localhost", 0));
        // true exports every repository under remotes, so none needs a git-daemon-export-ok file.
        daemon.setRepositoryResolver(new FileResolver<>(temp.resolve("remotes").toFile(), true));
        daemon.start();
        gitUrl = "git://localhost:" + daemon.getAddress().getPort() + "/remote.git";

        // port 0 again, and the home is new for each test, so no repository record or clone
        // carries over from another test.
        jira = JiraStandIn.start(temp.resolve("home"), 0);
        // a licence whose getError is empty, which the servlet takes as valid; with Option.none()
        // the list shows the no-licence text instead, as licenceAndPermissionChecks checks.
        jira.license = Option.some(() -> Option.none());
        // the CookieManager keeps the session cookie that JiraStandIn's filter creates, and NORMAL
        // redirects make post() return the page a form leads to rather than the redirect itself.
        client = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    @AfterEach
    void stop() throws Exception {
        jira.server.stop();
        daemon.stop();
        remote.close();
    }

    /**
     * writes the message as the file's content, stages that file and commits on whatever branch
     * the remote has checked out, returning the new commit.
     */
    private RevCommit commit(String file, String message) throws Exception {
        Files.writeString(remote.getRepository().getWorkTree().toPath().resolve(file), message);
        remote.add().addFilepattern(file).call();
        return remote.commit().setMessage(message).call();
    }

    // a page of the servlet, which must render in full
    private String get(String query) throws Exception {
        // a leftover "$" means Velocity printed a reference it could not resolve, so a page with
        // an unset value fails here; the body is the failure message, to show what rendered.
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(jira.servletUrl + "?" + query)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        assertFalse(response.body().contains("$"), response.body());
        return response.body();
    }

    // posts a form of the given names and values, and follows its redirect
    private HttpResponse<String> post(String... fields) throws Exception {
        return client.send(form(fields), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * fields alternate name and value, e.g. ("action", "clone", "id", "1") gives
     * action=clone&id=1; only values are URL-encoded, and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private HttpRequest form(String... fields) {
        StringJoiner form = new StringJoiner("&");
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i] + "=" + URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        return HttpRequest.newBuilder(URI.create(jira.servletUrl))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
    }

    private String newRepo(String folder, String url, String authMethod) throws Exception {
        return post("action", "new", "url", url, "username", "alice", "password", "secret", "folder", folder, "authMethod", authMethod).body();
    }

    private Path scripts(String folder) {
        return temp.resolve("home/scripts/" + folder);
    }

    // adds the remote as repository 1 in the folder alpha and clones it
    private Path cloned() throws Exception {
        newRepo("alpha", gitUrl, "0");
        return cloneFirst();
    }

    // clones repository 1, in the folder alpha
    private Path cloneFirst() throws Exception {
        // fails the test unless the answer reports success, so callers can rely on the folder
        // being there.
        assertTrue(post("action", "clone", "id", "1").body().contains("Repository cloned."));
        return scripts("alpha");
    }

    private static Repository open(Path clone) throws IOException {
        return Git.open(clone.toFile()).getRepository();
    }

    private static String publicKey(String page) {
        // takes the text from "ssh-rsa " to the first "</textarea>", so the page must show the key
        // in a text area; without "ssh-rsa " indexOf gives -1 and substring throws.
        return page.substring(page.indexOf("ssh-rsa "), page.indexOf("</textarea>")).trim();
    }

    private static PublicKey parse(String key) throws Exception {
        // reads an OpenSSH public key line into a key object, with no session to resolve it
        // against.
        return PublicKeyEntry.parsePublicKeyEntry(key).resolvePublicKey(null, null, PublicKeyEntryResolver.IGNORING);
    }

    // the files under a folder that this process holds open
    private static long openFilesUnder(Path folder) throws IOException {
        // the links in /proc/self/fd hold resolved paths, so the folder is resolved too before
        // comparing; this works only on Linux, and a descriptor that closes between listing and
        // reading counts as not open.
        Path real = folder.toRealPath();
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(descriptor -> {
                try {
                    return Files.readSymbolicLink(descriptor).startsWith(real);
                } catch (IOException closed) {
                    return false;
                }
            }).count();
        }
    }

    private static List<String> entries(InputStream zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream entries = new ZipInputStream(zip)) {
            for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    void listShowsEachRepositoryWithItsBranchLastCommitAndTheLastMessage() throws Exception {
        Path clone = cloned();
        String list = newRepo("beta", gitUrl, "0");
        assertTrue(list.contains("Repository added."));
        assertTrue(list.contains("<td>alpha</td>") && list.contains("<td>master</td>"));
        // the list shows the 7-character short id of master's head followed by its message.
        assertTrue(list.contains(remote.getRepository().resolve("master").abbreviate(7).name() + " first commit"));
        assertTrue(list.contains("<td>beta</td>") && list.contains("not cloned"));
        // the list closes the clones that it opens
        long open = openFilesUnder(clone);
        get("");
        get("");
        // the count after two more list pages must equal the one before, so a list that left even
        // one file of the clone open per page would show two more here.
        assertEquals(open, openFilesUnder(clone));
    }

    @Test
    void newRepositoryIsStoredAndAnSshOneGetsAKeyPair() throws Exception {
        // the new form must name, in quotes, a folder already present under scripts, though no
        // repository record uses it.
        Files.createDirectories(scripts("taken"));
        assertTrue(get("actionType=new").contains("\"taken\""));
        // an SSH repository in scp form, git@host:path, is accepted without a key being supplied.
        assertTrue(newRepo("secure", "git@localhost:remote.git", "2").contains("<td>secure</td>"));
        // the key on the edit page is an RSA key of 3072 bits, which shows that adding the
        // repository made the pair.
        assertEquals(3072, ((RSAPublicKey) parse(publicKey(get("actionType=edit&rid=1")))).getModulus().bitLength());
    }

    @Test
    void malformedRepositoriesShowTheFormAgainWithTheError() throws Exception {
        // each malformed input answers with the form and its error instead of storing the
        // repository: an ftp URL, a folder with "../" and an https URL with SSH keys.
        assertTrue(newRepo("alpha", "ftp://localhost/remote.git", "0").contains("The URL is not a valid git repository URL."));
        assertTrue(newRepo("../outside", gitUrl, "0").contains("The folder may hold only letters and underscores."));
        String sshOverHttp = newRepo("alpha", "https://localhost/remote.git", "2");
        assertTrue(sshOverHttp.contains("New git repository") && sshOverHttp.contains("The URL does not fit SSH key authentication."));
        // none of the three was stored, since the list names no remote.git.
        assertFalse(get("").contains("remote.git"));

        newRepo("alpha", gitUrl, "0");
        // the same check refuses an edit: the answer is alpha's edit form with the error.
        String edit = post("action", "edit", "id", "1", "url", "ssh://localhost/remote.git", "username", "", "password", "", "authMethod", "2").body();
        assertTrue(edit.contains("Edit alpha") && edit.contains("The URL does not fit SSH key authentication."));
        // the refused edit left the stored URL as it was.
        assertTrue(get("").contains(gitUrl));
    }

    @Test
    void editStoresTheRepositoryAndTheCloneFollowsItsUrl() throws Exception {
        Path clone = cloned();
        String movedUrl = gitUrl.replace("remote", "moved");
        // an empty password with authMethod "1" is still saved, and the user name bob shows on the
        // edit page afterwards.
        assertTrue(post("action", "edit", "id", "1", "url", movedUrl, "username", "bob", "password", "", "authMethod", "1").body().contains("Repository saved."));
        assertTrue(get("actionType=edit&rid=1").contains("value=\"bob\""));
        try (Repository repository = open(clone)) {
            assertEquals(movedUrl, repository.getConfig().getString("remote", "origin", "url"));
        }
    }

    @Test
    void deleteRemovesTheFolderAndTheRecord() throws Exception {
        Path clone = cloned();
        // the delete goes as an HTTP DELETE with the id in the query and answers with JSON, not a
        // page.
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(jira.servletUrl + "?id=1")).DELETE().build(),
                HttpResponse.BodyHandlers.ofString());
        assertTrue(response.body().startsWith("{\"result\":\"success\""));
        assertFalse(Files.exists(clone));
        assertFalse(get("").contains("alpha"));
    }

    @Test
    void managePageOffersACloneThenShowsBranchesAndCommits() throws Exception {
        newRepo("alpha", gitUrl, "0");
        // before any clone exists the manage page offers the clone action.
        assertTrue(get("actionType=manage&rid=1").contains("value=\"clone\""));
        post("action", "clone", "id", "1");
        String page = get("actionType=manage&rid=1");
        // the checked-out branch is in bold and marked current, and remote branches appear by full
        // ref name; the log shows master's commit, not feature's.
        assertTrue(page.contains("<b>refs/heads/master</b> (current)") && page.contains("refs/remotes/origin/feature"));
        assertTrue(page.contains("first commit") && !page.contains("feature work"));
    }

    @Test
    void eachRequestWorksOnItsOwnRepository() throws Exception {
        // a socket that accepts a connection but never answers, so alpha's clone hangs in the git
        // handshake for as long as that connection stays open.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            newRepo("alpha", "git://localhost:" + stalled.getLocalPort() + "/remote.git", "0");
            newRepo("beta", gitUrl, "0");
            // sent asynchronously, so the test can make other requests while the clone waits.
            CompletableFuture<HttpResponse<String>> clone = client.sendAsync(form("action", "clone", "id", "1"), HttpResponse.BodyHandlers.ofString());
            // accept returns once alpha's clone has connected, so beta's page is asked for while
            // that clone is in progress; closing the connection then makes the clone fail.
            try (Socket connection = stalled.accept()) {
                // while alpha's clone waits for its server, another administrator opens beta
                get("actionType=manage&rid=2");
            }
            String page = clone.get().body();
            // the failed clone's answer must still be alpha's page, so beta's request in between
            // must not change which repository the clone reports on.
            assertTrue(page.contains("Clone failed") && page.contains("<h1>alpha</h1>"), page);
        }
    }

    @Test
    void cloneWithoutAuthentication() throws Exception {
        assertTrue(Files.exists(cloned().resolve("README")));
    }

    @Test
    void cloneWithUserAndPassword() throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        GitServlet gitServlet = new GitServlet();
        // GitServlet resolves /git/remote.git to remotes/remote.git, exporting all repositories as
        // the daemon does.
        gitServlet.setRepositoryResolver(new FileResolver<>(temp.resolve("remotes").toFile(), true));
        context.addServlet(new ServletHolder(gitServlet), "/git/*");
        // the header that alice with password secret sends, the credentials newRepo stores.
        String alice = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
        HandlerWrapper basicAuth = new HandlerWrapper() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
                // only requests with exactly that header reach GitServlet; others get 401 with a
                // Basic challenge, which makes JGit send the stored credentials, and setHandled
                // stops Jetty from handling the request further.
                if (alice.equals(request.getHeader("Authorization"))) {
                    super.handle(target, base, request, response);
                    return;
                }
                response.setHeader("WWW-Authenticate", "Basic realm=\"git\"");
                response.sendError(401);
                base.setHandled(true);
            }
        };
        basicAuth.setHandler(context);
        Server http = new Server(new InetSocketAddress("localhost", 0));
        http.setHandler(basicAuth);
        http.start();
        try {
            newRepo("alpha", "http://localhost:" + ((ServerConnector) http.getConnectors()[0]).getLocalPort() + "/git/remote.git", "1");
            assertTrue(Files.exists(cloneFirst().resolve("README")));
        } finally {
            http.stop();
        }
    }

    @Test
    void cloneOverSshWithTheStoredKeyPair() throws Exception {
        List<PublicKey> authorized = new ArrayList<>();
        SshServer ssh = SshServer.setUpDefaultServer();
        ssh.setHost("localhost");
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(temp.resolve("host_key")));
        // a client is let in only if its key equals one in authorized, which is empty until the
        // stored public key is added below.
        ssh.setPublickeyAuthenticator((user, key, session) -> authorized.stream().anyMatch(k -> KeyUtils.compareKeys(k, key)));
        // git commands over SSH such as git-upload-pack run on repositories under remotes.
        ssh.setCommandFactory(new GitPackCommandFactory(GitLocationResolver.constantPath(temp.resolve("remotes"))));
        ssh.start();
        try {
            newRepo("alpha", "ssh://git@localhost:" + ssh.getPort() + "/remote.git", "2");
            // the administrator adds the key shown on the edit page to the git server
            authorized.add(parse(publicKey(get("actionType=edit&rid=1"))));
            // a server whose host key isn't known is refused, until the administrator adds it to known_hosts
            FS.DETECTED.setUserHome(temp.toFile());
            assertTrue(post("action", "clone", "id", "1").body().contains("Clone failed"));
            // loadKeys(null) gives the host key the server generated into host_key, and the
            // known_hosts line uses [host]:port because the server is not on port 22.
            PublicKey hostKey = ssh.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
            Files.createDirectories(temp.resolve(".ssh"));
            Files.writeString(temp.resolve(".ssh/known_hosts"), "[localhost]:" + ssh.getPort() + " " + PublicKeyEntry.toString(hostKey) + "\n");
            assertTrue(Files.exists(cloneFirst().resolve("README")));
        } finally {
            ssh.stop();
        }
    }

    @Test
    void fetchBringsInTheRemoteBranches() throws Exception {
        cloned();
        // hotfix is made only on the remote, at master, so the clone knows it only after the
        // fetch.
        remote.branchCreate().setName("hotfix").call();
        String page = post("action", "fetch", "id", "1").body();
        assertTrue(page.contains("Remote branches fetched.") && page.contains("refs/remotes/origin/hotfix"));
    }

    @Test
    void pullBringsTheCurrentBranchUpToItsRemote() throws Exception {
        Path clone = cloned();
        commit("second.txt", "second commit");
        // pulling must bring second.txt into the clone; fast_pull answers with the list, which
        // must then name the newest commit's message.
        assertTrue(post("action", "pull", "id", "1", "actionType", "manage").body().contains("Pulled."));
        assertTrue(Files.exists(clone.resolve("second.txt")));
        commit("third.txt", "third commit");
        String list = post("action", "fast_pull", "id", "1").body();
        assertTrue(list.contains("Pulled.") && list.contains("third commit"));
    }

    @Test
    void checkoutOfALocalBranch() throws Exception {
        try (Repository repository = open(cloned())) {
            // topic is made straight in the clone, at its current HEAD, so only the checkout goes
            // through the servlet.
            new Git(repository).branchCreate().setName("topic").call();
        }
        assertTrue(post("action", "local_checkout", "id", "1", "branch", "topic").body().contains("<b>refs/heads/topic</b> (current)"));
    }

    @Test
    void localBranchCreatedFromARemoteOneStartsAtItAndTracksIt() throws Exception {
        Path clone = cloned();
        // the branch is given as the full remote ref; the new local branch must take the name
        // feature, start at featureCommit and track refs/heads/feature on the remote.
        post("action", "remote_checkout_create", "id", "1", "branch", "refs/remotes/origin/feature");
        try (Repository repository = open(clone)) {
            assertEquals("refs/heads/feature", repository.getFullBranch());
            assertEquals(featureCommit, repository.resolve("HEAD"));
            assertEquals("refs/heads/feature", repository.getConfig().getString("branch", "feature", "merge"));
        }
    }

    @Test
    void deleteOfALocalBranchRefusesAnUnmergedOneUnlessForced() throws Exception {
        Path clone = cloned();
        try (Repository repository = open(clone)) {
            // merged starts at master's head, so it is merged; unmerged starts at origin/feature,
            // whose commit master lacks, so a plain delete must refuse it and only
            // force_delete_local removes it.
            new Git(repository).branchCreate().setName("merged").call();
            new Git(repository).branchCreate().setName("unmerged").setStartPoint("refs/remotes/origin/feature").call();
        }
        assertTrue(post("action", "delete_local", "id", "1", "branch", "merged").body().contains("Branch deleted."));
        assertTrue(post("action", "delete_local", "id", "1", "branch", "unmerged").body().contains("Deleting the branch failed"));
        try (Repository repository = open(clone)) {
            assertNull(repository.findRef("refs/heads/merged"));
            assertNotNull(repository.findRef("refs/heads/unmerged"));
        }
        assertTrue(post("action", "force_delete_local", "id", "1", "branch", "unmerged").body().contains("Branch deleted."));
        try (Repository repository = open(clone)) {
            assertNull(repository.findRef("refs/heads/unmerged"));
        }
    }

    @Test
    void newKeyPairReplacesTheStoredOne() throws Exception {
        newRepo("secure", "git@localhost:remote.git", "2");
        // the key shown before the new pair is made, read from the manage page.
        String before = publicKey(get("actionType=manage&rid=1"));
        String page = post("action", "generate_keypair", "id", "1").body();
        assertTrue(page.contains("New SSH key pair made."));
        // the page answering generate_keypair shows the new key, which must differ and again have
        // 3072 bits.
        assertNotEquals(before, publicKey(page));
        assertEquals(3072, ((RSAPublicKey) parse(publicKey(page))).getModulus().bitLength());
    }

    @Test
    void resetDeletesTheCloneAndKeepsTheRecord() throws Exception {
        Path clone = cloned();
        // a repository that can't be opened gets no helper of the one opened before it
        newRepo("beta", gitUrl, "0");
        // beta is never cloned, so it has no folder to open.
        jira.repoService.initRepo(1, false);
        jira.repoService.initRepo(2, false);
        assertNull(jira.repoService.getHelper());

        String page = post("action", "reset", "id", "1").body();
        // the record stays, which the page shows by offering a clone again.
        assertTrue(page.contains("Local clone deleted.") && page.contains("value=\"clone\""));
        assertFalse(Files.exists(clone));
    }

    @Test
    void zipDownloadHoldsEveryScript() throws Exception {
        cloned();
        // the download is read as bytes, since a zip is binary and can't go through the String
        // body handler.
        HttpResponse<InputStream> zip = client.send(HttpRequest.newBuilder(URI.create(jira.servletUrl + "?actionType=zip")).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        assertEquals("application/zip", zip.headers().firstValue("Content-Type").orElse(""));
        // entry names run from the scripts folder, so alpha's README is alpha/README.
        assertTrue(entries(zip.body()).contains("alpha/README"));
    }

    @Test
    void backupWritesAZipToTheExportFolder() throws Exception {
        cloned();
        assertTrue(get("actionType=backup").contains("Backup written to Jira's export folder."));
        try (Stream<Path> backups = Files.list(temp.resolve("home/export"))) {
            // the export folder is new for each test, so the first file listed is this backup.
            assertTrue(entries(Files.newInputStream(backups.findFirst().get())).contains("alpha/README"));
        }
    }

    @Test
    void licenceAndPermissionChecks() throws Exception {
        // with no licence the list shows the no-licence text and no New repository link.
        jira.license = Option.none();
        String page = get("");
        assertTrue(page.contains("This plugin has no licence.") && !page.contains("New repository"));
        // a licence whose getError gives EXPIRED is invalid, and the page names the error.
        jira.license = Option.some(() -> Option.some(PluginLicense.LicenseError.EXPIRED));
        page = get("");
        assertTrue(page.contains("The licence of this plugin is not valid.") && page.contains("EXPIRED"));

        jira.license = Option.some(() -> Option.none());
        // a new ApplicationUser is not the administrator object, and JiraStandIn grants ADMINISTER
        // to that object alone, so this user is refused.
        jira.loggedInUser = new ApplicationUser() {};
        page = get("");
        assertTrue(page.contains("Only Jira administrators") && !page.contains("New repository"));
    }

    @Test
    void uninstallDeletesEveryRepository() throws Exception {
        Path clone = cloned();
        newRepo("beta", gitUrl, "0");
        // an uninstall of a plugin with another key leaves the clones; only the event for
        // jira.plugin, whose key comes from atlassian-plugin.xml, deletes them and their records.
        jira.pluginEventManager.broadcast(new PluginUninstallingEvent(() -> "com.example.other"));
        assertTrue(Files.exists(clone));
        jira.pluginEventManager.broadcast(new PluginUninstallingEvent(jira.plugin));
        assertFalse(Files.exists(clone));
        String list = get("");
        assertFalse(list.contains("alpha") || list.contains("beta"));
    }

    @Test
    void unknownActionIsNotFound() throws Exception {
        // "merge" is no action of the servlet, and an unknown action answers 404.
        assertEquals(404, post("action", "merge", "id", "1").statusCode());
    }
}
