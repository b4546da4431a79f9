/*
 * Wraps one Repo's JGit working copy in the folder given by repo.getRealFolder(). It can clone,
 * fetch, pull, list, create, check out and delete branches, read commit logs, rewrite the origin
 * URL, generate an SSH key pair kept on the Repo, and wipe the folder. Each command that contacts
 * the remote first goes through setAuth, which picks credentials from the Repo's auth method. Most
 * operations report their outcome as a GitMessage holding a success flag and a localized text from
 * the I18nResolver. The git field is only opened when the constructor gets clone false, so methods
 * that use it expect an existing working copy.
 */
package it.torsavia.servlet;

import com.atlassian.sal.api.message.I18nResolver;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;

import it.torsavia.dto.Repo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.errors.AmbiguousObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FS;

public class GitHelper {
    /**
     * Stays null when the helper is built with clone true, because neither openGitRepository nor
     * cloneRepository stores a handle here.
     */
    private Git git;
    private Repo repo;
    private final I18nResolver i18n;

    /**
     * With clone false, the folder must already be a Git working copy, or Git.open fails with an
     * IOException.
     */
    public GitHelper(Repo repo, boolean clone, I18nResolver i18n) throws IOException {
        this.repo = repo;
        this.i18n = i18n;
        if(!clone) this.git = openGitRepository();
    }

    public Git openGitRepository() throws IOException {
        // Each call opens a new handle on the folder, and the caller receives it.
        return Git.open(new File(repo.getRealFolder()));
    }

    //imposta le credenziali di accesso al repository
    public void setAuth(TransportCommand command) {
        // Auth method "1" sends the Repo's username and password. "2" authenticates over SSH with
        // the stored key pair. Any other value leaves the command without credentials.
        switch(repo.getAuthMethod()){
            case "1":
                command.setCredentialsProvider(new UsernamePasswordCredentialsProvider(repo.getUsername(), repo.getPassword()));
                break;
            case "2":
                command.setTransportConfigCallback(transport -> {
                    // The cast only holds when the URL selects an SSH transport, which auth method
                    // "2" relies on.
                    SshTransport sshTransport = (SshTransport) transport;
                    sshTransport.setSshSessionFactory(new JschConfigSessionFactory() {
                        @Override
                        protected void configure(OpenSshConfig.Host hc, Session session) {
                            // With strict checking, the server's host key must already be listed
                            // in the known-hosts data JSch loads, otherwise the connection is
                            // refused.
                            session.setConfig("StrictHostKeyChecking", "yes");
                        }

                        @Override
                        protected JSch createDefaultJSch(FS fs) throws JSchException {
                            // The default JSch keeps its usual known-hosts and identity setup. The
                            // Repo's stored key pair is then added under the name "Repo" with no
                            // passphrase.
                            JSch jSch = super.createDefaultJSch(fs);
                            jSch.addIdentity("Repo", repo.getPrivateKey().getBytes(), repo.getPublicKey().getBytes(), null);

                            return jSch;
                        }
                    });
                });
                break;
            default:
                break;
        }

    }

    //scarica le informazioni dei branch remoti
    public GitMessage fetchRemote(){
        try {
            FetchCommand command = git.fetch();
            // Only the "origin" remote is fetched. This updates the remote-tracking refs and
            // leaves local branches and the working tree as they are.
            command.setRemote("origin");
            setAuth(command);
            command.call();

            return new GitMessage(true, i18n.getText("gitrunner.helper.fetch.success"));
        } catch (GitAPIException e) {
            return new GitMessage(false, i18n.getText("gitrunner.helper.fetch.error") + ": " + e.getMessage());
        }
    }

    //pull del branch locale contro il branch remoto
    public GitMessage pull(String branch){
        try {
            PullCommand command = git.pull();
            setAuth(command);
            // JGit pulls into the checked-out branch from the upstream set in its configuration.
            command.call();

            return new GitMessage(true, i18n.getText("gitrunner.helper.pull.success"));
        } catch (GitAPIException e) {
            return new GitMessage(false, i18n.getText("gitrunner.helper.pull.error") + ": " + e.getMessage());
        }
    }


    //clone repository
    public GitMessage cloneRepository() {
        try {
            CloneCommand command = Git.cloneRepository();
            command.setURI(repo.getUrl()).setDirectory(new File(repo.getRealFolder()));
            setAuth(command);
            // The returned Git is closed straight away to release the new repository's files. This
            // helper still has no git handle after cloning.
            command.call().close();
            return new GitMessage(true, i18n.getText("gitrunner.helper.clone.success"));
        } catch (GitAPIException e) {
            return new GitMessage(false, i18n.getText("gitrunner.helper.clone.error") + ": " + e.getMessage());
        }
    }

    //ritorna la lista dei branch locali/remoti
    public List<Ref> getBranches(boolean remote) throws IOException, GitAPIException {
        List<Ref> remoteList = new ArrayList<>();
        List<Ref> localList = new ArrayList<>();

        ListBranchCommand command = git.branchList();
        // ALL mode returns local and remote-tracking refs together. They are split by prefix, so
        // "refs/remotes/origin/dev" goes to the remote list and "refs/heads/dev" to the local one.
        command.setListMode(ListBranchCommand.ListMode.ALL);
        List<Ref> branches = command.call();
        for (Ref ref : branches) {
            if(ref.getName().startsWith(Constants.R_REMOTES)) remoteList.add(ref);
            else localList.add(ref);
        }

        return remote ? remoteList : localList;
    }

    //ritorna true se il branch esiste in locale
    public boolean isLocal(String branch){
        try {
            List<Ref> local = getBranches(false);
            // Each local name is rewritten to its remote-tracking form before comparing, so
            // "refs/heads/dev" matches the argument "refs/remotes/origin/dev". The argument is
            // therefore expected in that full remote form.
            return local
                    .stream()
                    .filter(ref -> branch.equals(ref.getName().replace("heads", "remotes/origin")))
                    .findFirst()
                    .isPresent()
                    ;
        } catch (IOException e) {
            //repository non inizializzato
            e.printStackTrace();
            // An IOException or GitAPIException makes the branch count as not local.
            return false;
        } catch (GitAPIException e) {
            //repository vuoto
            e.printStackTrace();
            return false;
        }
    }

    public boolean isValidGitRepository(){
        // Only a ".git" directory inside the folder counts. A bare repository or a missing folder
        // gives false.
        File folder = new File(repo.getRealFolder(),".git");
        if(Files.exists(folder.toPath()) && Files.isDirectory(folder.toPath())){
            if(RepositoryCache.FileKey.isGitRepository(folder, FS.DETECTED)) return true;
            else return false;
        }else{
            return false;
        }
    }


    public GitMessage checkoutBranch(String branch){
        try {
            // The name must already exist as a branch or ref. Otherwise JGit throws, and the error
            // text goes into the returned message.
            git.checkout().setName(branch).call();

            return new GitMessage(true, i18n.getText("gitrunner.helper.checkout.success"));
        } catch (GitAPIException e) {
            return new GitMessage(false, i18n.getText("gitrunner.helper.checkout.error") + ": " + e.getMessage());
        }
    }

    public GitMessage createBranchAndCheckout(String branch){
        try{
            // Expects a full remote-tracking name. For example, "refs/remotes/origin/feature/x"
            // creates a local "feature/x" that starts at that ref and tracks it.
            git.checkout()
                    .setCreateBranch(true)
                    .setName(branch.replace("refs/remotes/origin/", ""))
                    .setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK)
                    .setStartPoint(branch)
                    .call()
            ;
            return new GitMessage(true, i18n.getText("gitrunner.helper.createbranchandcheckout.success"));
        } catch (GitAPIException e) {
            return new GitMessage(false, i18n.getText("gitrunner.helper.createbranchandcheckout.error") + ": " + e.getMessage());
        } catch (JGitInternalException e) {
            return new GitMessage(false, i18n.getText("gitrunner.helper.createbranchandcheckout.error") + ": " + e.getMessage());
        }
    }

    //ritorna il nome del branch attuale
    public String getCurrentBranch(boolean fullname){
        Repository repository = git.getRepository();

        try {
            // Full form gives a name such as "refs/heads/main", short form gives "main".
            return fullname ? repository.getFullBranch() : repository.getBranch();
        } catch (IOException e) {
            e.printStackTrace();
            // Callers get null when HEAD cannot be read.
            return null;
        }
    }

    public Iterable<RevCommit> getCommits(Ref branch, int maxitems){
        try {
            // The walk starts at the commit the ref resolves to and returns at most maxitems
            // commits, newest first.
            return git.log()
                    .setMaxCount(maxitems)
                    .add(git.getRepository().resolve(branch.getName()))
                    .call()
                    ;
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

        // Any failure yields an empty list, so callers can still iterate.
        return new ArrayList<>();
    }

    public GitMessage generateKeyPair(){
        JSch jsch=new JSch();
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd_HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        // The public key comment records the repo ID and the local time the key was made.
        String comment = "GitRunner_Repo_" + repo.getID() + "@" + dtf.format(now);

        OutputStream privateKeyBuff=new ByteArrayOutputStream(2048);
        OutputStream publicKeyBuff=new ByteArrayOutputStream(2048);

        try {
            // Generates a new 3072-bit RSA pair, written in JSch's private and OpenSSH public key
            // formats.
            KeyPair kpair=KeyPair.genKeyPair(jsch, KeyPair.RSA, 3072);
            kpair.writePrivateKey(privateKeyBuff);
            kpair.writePublicKey(publicKeyBuff, comment);
            // Clears the in-memory key material once both halves are written to the buffers.
            kpair.dispose();
        } catch(Exception e){
            return new GitMessage(false, i18n.getText("gitrunner.helper.keypair.error") + ": " + e.getLocalizedMessage());
        }

        // The new pair replaces any stored keys and is saved at once. The remote must then be
        // given the new public key for SSH access to keep working.
        repo.setPrivateKey(privateKeyBuff.toString());
        repo.setPublicKey(publicKeyBuff.toString());
        repo.save();

        return new GitMessage(true, i18n.getText("gitrunner.helper.keypair.success"));
    }

    public GitMessage deleteLocalBranch(String branch, Boolean force) {
        try{
            // Without force, JGit refuses to delete a branch that is not merged and returns an
            // error message instead.
            git.branchDelete().setBranchNames(branch).setForce(force).call();

            return new GitMessage(true, i18n.getText("gitrunner.helper.deletebranch.success"));
        } catch (GitAPIException e) {
            return new GitMessage(false, i18n.getText("gitrunner.helper.deletebranch.error") + ": " + e.getLocalizedMessage());
        }
    }

    public boolean updateRemoteConfig(){
        StoredConfig config = git.getRepository().getConfig();
        // Changes only the origin URL in the local Git config. Nothing takes effect until save
        // succeeds.
        config.setString("remote", "origin", "url", repo.getUrl());
        try {
            config.save();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public GitMessage resetRepo() {
        File folder = new File(repo.getRealFolder());
        try {
            // Deletes the whole working copy, including .git. A fresh clone is needed before any
            // other operation can work on this folder again.
            FileUtils.deleteDirectory(folder);
            return new GitMessage(true, i18n.getText("gitrunner.helper.reset.success"));
        } catch (IOException e) {
            return new GitMessage(false, i18n.getText("gitrunner.helper.reset.error") + ": " + e.getLocalizedMessage());
        }
    }
}
