/*
 * Manages Git repositories whose records are stored through Active Objects and whose working
 * copies live under the scripts directory of the JIRA home. Most methods reopen the working copy
 * with JGit from the record's realFolder. They print any error and return null, an empty string or
 * an empty list instead of throwing. initRepo fills two thread-local slots, and getHelper,
 * getRepo, isLocal and update read them on the same thread. Fetches choose credentials by
 * authMethod: "1" means username and password, "2" means the stored SSH key pair.
 */
package it.torsavia.dto;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;

import it.torsavia.servlet.GitHelper;
import it.torsavia.servlet.GitMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.errors.AmbiguousObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.RelativeDateFormatter;

@Scanned
@Named
public class RepoServiceImpl implements RepoService {

    /**
     * Ends with "/", so folder names are appended directly. For example, home "/var/jira" and
     * folder "tools" give "/var/jira/scripts/tools".
     */
    private String scriptHome;
    // the repository and helper of the request that the current thread serves
    private final ThreadLocal<GitHelper> helper = new ThreadLocal<>();
    private final ThreadLocal<Repo> repo = new ThreadLocal<>();

    @ComponentImport
    private final ActiveObjects ao;
    @ComponentImport
    private final JiraHome jiraHome;
    @ComponentImport
    private final I18nResolver i18n;

    @Inject
    public RepoServiceImpl(ActiveObjects ao, JiraHome jiraHome, I18nResolver i18n)
    {
        // mkdir creates only the last directory level, so the JIRA home itself must already exist
        // for the scripts directory to be created.
        scriptHome = jiraHome.getHomePath()+"/scripts/";
        this.ao = Preconditions.checkNotNull(ao);
        this.jiraHome = jiraHome;
        this.i18n = i18n;

        File directory = new File(scriptHome);
        if (!directory.exists()){
            directory.mkdir();
        }

    }

    @Override
    public void initRepo(int repoId, boolean clone) {

        // If GitHelper construction throws IOException, the helper slot is cleared. getHelper then
        // returns null rather than a helper left over from an earlier call on this thread. The
        // repo slot stays set.
        repo.set(get(repoId));
        try {
            helper.set(new GitHelper(repo.get(), clone, this.i18n));
        } catch (IOException e) {
            e.printStackTrace();
            helper.remove();
        }

    }

    @Override
    public GitHelper getHelper(){
        return helper.get();
    }

    @Override
    public Repo getRepo() { return repo.get(); }

    @Override
    public JiraHome getJiraHome(){
        return jiraHome;
    }

    @Override
    public String getScriptHome() {
        return scriptHome;
    }

    /**
     * Needs initRepo on this thread first; otherwise helper.get() is null.
     */
    public boolean isLocal(String branch){
        return helper.get().isLocal(branch);
    }

    @Override
    public Repo add(String url, String username, String password, String folder, String authMethod) {
        // The folder is checked after trimming, and it must be a strict subdirectory of
        // scriptHome. With scriptHome "/h/scripts/", " ../etc " resolves to "/h/etc" and is
        // rejected. An empty folder resolves to "/h/scripts" itself and is rejected too.
        if (!isInsideScriptHome(new File(scriptHome+folder.trim()))) {
            throw new IllegalArgumentException("Invalid folder: " + folder);
        }
        // Every text field except authMethod is trimmed. realFolder stores the absolute path that
        // all later Git operations open.
        Repo repo = ao.create(Repo.class);
        repo.setUrl(url.trim());
        repo.setUsername(username.trim());
        repo.setPassword(password.trim());
        repo.setFolder(folder.trim());
        repo.setRealFolder(scriptHome+folder.trim());
        repo.setAuthMethod(authMethod);

        repo.save();
        return repo;
    }

    @Override
    public boolean update(int repoId, String url, String username, String password, String authMethod) {
        // The folder cannot change after creation. When a working copy exists, the helper is
        // rebuilt without cloning, and its result reports whether the remote settings were written
        // into that copy.
        Repo repo = get(repoId);
        repo.setUrl(url.trim());
        repo.setUsername(username.trim());
        repo.setPassword(password.trim());
        repo.setAuthMethod(authMethod);
        repo.save();
        if(isCloned(repoId)) {
            initRepo(repoId, false);
            return helper.get().updateRemoteConfig();
        }
        return true;
    }

    @Override
    public GitMessage delete(int repoId) {

        Repo r = get(repoId);

        // Builds the path from scriptHome and folder, not from realFolder.
        String path = scriptHome+r.getFolder();

        File folder = new File(path);
        if (!isInsideScriptHome(folder)) {
            return new GitMessage(false, i18n.getText("gitrunner.helper.not_deleted"));
        }
        try {
            // Commons IO returns quietly when the directory does not exist, so a record that was
            // never cloned can still be deleted.
            FileUtils.deleteDirectory(folder);
        } catch (IOException e) {
            return new GitMessage(false, i18n.getText("gitrunner.helper.not_deleted"));
        }

        // Runs only after the directory is gone, so a failed directory delete keeps the record.
        ao.delete(get(repoId));

        return new GitMessage(true, i18n.getText("gitrunner.helper.deleted"));
    }

    @Override
    public boolean reset(int repoId){
        Repo r = get(repoId);
        // After a successful delete, isCloned reports false for this record.
        File folder = new File(r.getRealFolder());
        if (!isInsideScriptHome(folder)) {
            return false;
        }
        try {
            FileUtils.deleteDirectory(folder);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Adding the separator rejects scriptHome
     * itself and sibling paths. For example, "/h/scripts2/x" does not start with "/h/scripts/". An
     * IOException counts as outside.
     */
    private boolean isInsideScriptHome(File file) {
        try {
            String base = new File(scriptHome).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public Repo get(int repoId) {
        return ao.get(Repo.class, repoId);
    }

    @Override
    public List<Repo> all() {
        // Copies the entity array into a modifiable list.
        return Lists.newArrayList(ao.find(Repo.class));
    }

    @Override
    public boolean isCloned(int id) {

        Repo repo = get(id);

        // A working copy counts as cloned when realFolder/.git is recognised as a Git directory.
        return RepositoryCache.FileKey.isGitRepository(new File(repo.getRealFolder(),  ".git"), FS.DETECTED);

    }

    @Override
    public String getCurrentBranch(Repo repo, boolean fullname) {
        try (Repository repository = getRepository(repo)) {
            // In detached-HEAD state JGit returns the commit id instead of a branch name.
            return fullname ? repository.getFullBranch() : repository.getBranch();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * The caller owns the returned Repository and should close it. The result is null when the
     * folder cannot be opened.
     */
    public Repository getRepository(Repo repo) {
        File gitWorkDir = new File(repo.getRealFolder());
        try {
            Git git = Git.open(gitWorkDir);
            return git.getRepository();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public RevCommit getLatestCommit(Repo repo) {
        File gitWorkDir = new File(repo.getRealFolder());
        try (Git git = Git.open(gitWorkDir)) {
            Repository repository = git.getRepository();
            // Looks up the ref named by HEAD's full branch, then parses the commit that ref points
            // to.
            Ref head = repository.findRef(repository.getFullBranch());
            try (RevWalk walk = new RevWalk(repository)) {
                RevCommit last = walk.parseCommit(head.getObjectId());
                walk.dispose();
                return last;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getShortCommit(Repo repo) {
        File gitWorkDir = new File(repo.getRealFolder());
        try (Git git = Git.open(gitWorkDir)) {
            Repository repository = git.getRepository();
            Ref head = repository.findRef(repository.getFullBranch());
            // Shortens the object id to its first seven hex digits.
            return head.getObjectId().abbreviate(7).name();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void pull(int repoId) {
        Repo repo = get(repoId);
        File gitWorkDir = new File(repo.getRealFolder());
        try {
            Git git = Git.open(gitWorkDir);
            // Pulls with no credentials provider set on the command.
            git.pull().call();
        } catch (GitAPIException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Ref> getLocalBranches(Repo repo) {
        File gitWorkDir = new File(repo.getRealFolder());
        try {
            Git git = Git.open(gitWorkDir);
            // Fetches before listing, so remote-tracking refs are current. An authMethod other
            // than "1" or "2" fetches without credentials. A null authMethod makes the string
            // switch throw NullPointerException, which is not caught here.
            FetchCommand command = git.fetch();
            command.setCheckFetchedObjects(true);
            switch (repo.getAuthMethod()){
                case "1":command.setCredentialsProvider(new UsernamePasswordCredentialsProvider(repo.getUsername(), repo.getPassword()));
                    break;
                case "2":command.setTransportConfigCallback((Transport transport) -> {
                    SshTransport sshTransport = (SshTransport) transport;
                    sshTransport.setSshSessionFactory(new JschConfigSessionFactory(){
                        @Override
                        protected void configure( OpenSshConfig.Host hc, Session session ){
                            // With "yes", JSch connects only to hosts already present in the
                            // known-hosts file.
                            session.setConfig("StrictHostKeyChecking", "yes");
                        }

                        @Override
                        protected JSch createDefaultJSch( FS fs ) throws JSchException{
                            JSch jSch = super.createDefaultJSch(fs);
                            // Loads the stored key pair under the name "Repo" with no passphrase,
                            // matching the unencrypted key that generateKeyPair writes.
                            jSch.addIdentity("Repo", repo.getPrivateKey().getBytes(), repo.getPublicKey().getBytes(), null);
                            return jSch;
                        }
                    });
                });
                    break;
            }
            command.call();

            // ALL mode returns local branches and remote-tracking branches together.
            return git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
        } catch (GitAPIException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public Collection<Ref> getRemoteBranches(Repo repo) {
        // Follows the same fetch-then-list steps as getLocalBranches and returns the same ALL-mode
        // list.
        File gitWorkDir = new File(repo.getRealFolder());
        try {
            Git git = Git.open(gitWorkDir);

            FetchCommand command = git.fetch();
            command.setCheckFetchedObjects(true);
            switch (repo.getAuthMethod()){
                case "1":command.setCredentialsProvider(new UsernamePasswordCredentialsProvider(repo.getUsername(), repo.getPassword()));
                    break;
                case "2":command.setTransportConfigCallback((Transport transport) -> {
                    SshTransport sshTransport = (SshTransport) transport;
                    sshTransport.setSshSessionFactory(new JschConfigSessionFactory(){
                        @Override
                        protected void configure( OpenSshConfig.Host hc, Session session ){
                            session.setConfig("StrictHostKeyChecking", "yes");
                        }

                        @Override
                        protected JSch createDefaultJSch( FS fs ) throws JSchException{
                            JSch jSch = super.createDefaultJSch(fs);
                            jSch.addIdentity("Repo", repo.getPrivateKey().getBytes(), repo.getPublicKey().getBytes(), null);
                            return jSch;
                        }
                    });
                });
                    break;
            }
            command.call();

            return git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
        } catch (GitAPIException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public Iterable<RevCommit> getCommits(Repo repo, Ref branch) {
        File gitWorkDir = new File(repo.getRealFolder());
        try {
            Git git = Git.open(gitWorkDir);
            // Walks history starting from the commit that the branch name resolves to. Any failure
            // gives an empty list.
            return git.log().add(git.getRepository().resolve(branch.getName())).call();
        } catch (NoHeadException e) {
            e.printStackTrace();
        } catch (IncorrectObjectTypeException e) {
            e.printStackTrace();
        } catch (AmbiguousObjectException e) {
            e.printStackTrace();
        } catch (MissingObjectException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GitAPIException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    @Override
    public void checkoutRemote(int repoId, String branchName) {

        Repo repo = get(repoId);

        // Strips an optional "refs/remotes/" and then "origin/". "refs/remotes/origin/dev" and
        // "origin/dev" both become "dev", and "dev" stays unchanged.
        String shortName = branchName.replaceFirst("^(refs/remotes/)?origin/", "");

        try {
            Git git = Git.open(new File(repo.getRealFolder()));
            // Creates a local branch that tracks origin/<name>. If a local branch with that name
            // already exists, JGit refuses, and the exception is only printed.
            git
                    .checkout()
                    .setCreateBranch(true)
                    .setName(shortName)
                    .setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK)
                    .setStartPoint("origin/"+shortName)
                    .call();

        } catch (GitAPIException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkoutLocal(int repoId, String branchName) {

        Repo repo = get(repoId);

        // Turns "refs/heads/dev" into "dev". No branch is created, so the local branch must
        // already exist.
        String shortName = Repository.shortenRefName(branchName);

        try {
            Git git = Git.open(new File(repo.getRealFolder()));
            git
                    .checkout()
                    .setName(shortName)
                    .call();

        } catch (GitAPIException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public String toRelative(Date date){
        // Produces relative text such as "2 hours ago".
        return RelativeDateFormatter.format(date);
    }

    public boolean isCurrentBranch(Repo repo, String branch){
        // Compares against the full ref name, so branch must look like "refs/heads/main".
        return getCurrentBranch(repo, true).equals(branch);
    }

    @Override
    public void generateKeyPair(int repoId) {
        Repo repo = get(repoId);
        JSch jsch = new JSch();
        // A record with ID 42 gets the comment "gitrunner@42".
        String comment = "gitrunner@" + repo.getID();
        OutputStream privateKeyBuff = new ByteArrayOutputStream(2048);
        OutputStream publicKeyBuff  = new ByteArrayOutputStream(2048);
        try {
            // Creates a 3072-bit RSA key pair. The private key is written without a passphrase.
            KeyPair kpair = KeyPair.genKeyPair(jsch, KeyPair.RSA, 3072);
            kpair.writePrivateKey(privateKeyBuff);
            kpair.writePublicKey(publicKeyBuff, comment);
            kpair.dispose();
        } catch(Exception e){
            System.out.println(e);
        }
        // If generation failed, these buffers may be empty. The empty text is then saved over any
        // keys stored before.
        repo.setPrivateKey(privateKeyBuff.toString());
        repo.setPublicKey(publicKeyBuff.toString());
        repo.save();

    }

    /**
     * Configured the same way as the inline factories in the fetch methods. getRemotes uses it
     * only when the transport is SSH.
     */
    private SshSessionFactory getSshSessionFactory(Repo repo) {
        return new JschConfigSessionFactory() {
            @Override
            protected void configure( OpenSshConfig.Host hc, Session session ){
                session.setConfig("StrictHostKeyChecking", "yes");
            }
            @Override
            protected JSch createDefaultJSch( FS fs ) throws JSchException{
                JSch jSch = super.createDefaultJSch(fs);
                jSch.addIdentity("Repo", repo.getPrivateKey().getBytes(), repo.getPublicKey().getBytes(), null);
                return jSch;
            }

        };
    }

    @Override
    public List<String> getAllFolders() {
        List<String> resp = new ArrayList<>();
        File[] directories = new File(scriptHome).listFiles(File::isDirectory);
        for (File d: directories){
            // Each name is wrapped in double quotes, so tools becomes "tools". Folders found both
            // on disk and in records appear twice.
            resp.add("\""+d.getName()+"\"");
        }
        for (Repo r: all()){
            resp.add("\""+r.getFolder()+"\"");
        }
        return resp;
    }

    public Collection<Ref> getRemotes(Repo repo) {

        try {
            Git git = Git.open(new File(repo.getRealFolder()));

            // Lists refs at the stored URL directly. Over HTTP no credentials are supplied.
            return git.lsRemote()
                    .setRemote(repo.getUrl())
                    .setTransportConfigCallback(transport -> {
                        if (transport instanceof SshTransport) {
                            SshTransport sshTransport = (SshTransport)transport;
                            sshTransport.setSshSessionFactory(getSshSessionFactory(repo));
                        }
                    })
                    .call();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (GitAPIException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Ref> getLocalBranchRefs(Repo repo) {
        try {
            Git git = Git.open(new File(repo.getRealFolder()));
            // The default list mode returns only local branches under refs/heads/.
            return git.branchList()
                     .call();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GitAPIException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Ref> getAllBranches(Repo repo, boolean remote) throws IOException, GitAPIException {
        Git git = Git.open(new File(repo.getRealFolder()));
        List<Ref> remoteList = new ArrayList<>();
        List<Ref> localList = new ArrayList<>();
        List<Ref> branches = git.branchList()
                .setListMode(ListBranchCommand.ListMode.ALL)
                .call();

        for (Ref ref : branches) {
            // Refs under "refs/remotes/" go to the remote list. Every other ref, such as
            // "refs/heads/main", goes to the local list.
            if (ref.getName().startsWith(Constants.R_REMOTES)) {
                remoteList.add(ref);
            } else {
                localList.add(ref);
            }
        }

        return remote ? remoteList : localList;
    }

    public Collection<RevCommit> getAllCommit(Repo repo, Ref branch) throws IOException, GitAPIException {

        String branchName = branch.getName();

        Git git = Git.open(new File(repo.getRealFolder()));
        final RevWalk walk = new RevWalk(git.getRepository());

        // Starts from the commits reachable from every ref, then filters them against the chosen
        // branch.
        Iterable<RevCommit> commits = git.log().all().call();

        List<RevCommit> result = new ArrayList<>();

        // keep only the commits reachable from the given branch
        for (RevCommit commit : commits) {
            boolean foundInThisBranch = false;

            RevCommit targetCommit = walk.parseCommit(git.getRepository().resolve(commit.getName()));
            // Checks each ref in turn, so the cost grows with commits times refs. The loop stops
            // at the first match.
            for (Map.Entry<String, Ref> e : git.getRepository().getAllRefs().entrySet()) {
                // True when targetCommit is an ancestor of, or equal to, the ref's tip. Only a ref
                // whose full name equals branchName counts, such as "refs/heads/main".
                if (walk.isMergedInto(targetCommit, walk.parseCommit(e.getValue().getObjectId()))) {
                    String foundInBranch = e.getValue().getName();
                    if (branchName.equals(foundInBranch)) {
                        foundInThisBranch = true;
                        break;
                    }
                }
            }

            if (foundInThisBranch) {
                result.add(commit);
                System.out.println(commit.getName());
                System.out.println(commit.getAuthorIdent().getName());
                // Commit time is in seconds, so it is multiplied by 1000 to give the milliseconds
                // that Date expects.
                System.out.println(new Date(commit.getCommitTime() * 1000L));
                System.out.println(commit.getFullMessage());
            }
        }
        return result;
    }

}
