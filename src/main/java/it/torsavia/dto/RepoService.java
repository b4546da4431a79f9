/*
 * Operations on managed repositories, both their stored records and their Git working copies.
 * Active Objects runs each call inside a transaction, because the interface is marked
 * @Transactional. initRepo keeps per-thread state, and getHelper and getRepo read that state back
 * on the same thread.
 */
package it.torsavia.dto;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.config.util.JiraHome;

import it.torsavia.servlet.GitHelper;
import it.torsavia.servlet.GitMessage;

import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;

@Transactional
public interface RepoService {

    /**
     * Must run before getHelper or getRepo on the same thread. clone is passed on to the GitHelper
     * that initRepo builds.
     */
    void initRepo(int repoId, boolean clone);

    List<Repo> all();
    Repo add(String url, String username, String password, String folder, String authMethod);

    boolean update(int repoId, String url, String username, String password, String authMethod);

    Repo get(int repoId);


    GitMessage delete(int repoId);

    void checkoutRemote(int repoId, String branch);

    void checkoutLocal(int repoId, String branch);

    boolean isCloned(int repoId);

    /**
     * When fullname is true the result is the full ref, such as "refs/heads/main". Otherwise it is
     * the short name "main".
     */
    String getCurrentBranch(Repo repo, boolean fullname);

    RevCommit getLatestCommit(Repo repo);

    void pull(int repoId);

    List<Ref> getLocalBranches(Repo repo);

    Collection<Ref> getRemoteBranches(Repo repo);

    void generateKeyPair(int repoId);

    List<String> getAllFolders();

    GitHelper getHelper();

    Repo getRepo();

    JiraHome getJiraHome();

    String getScriptHome();

    /**
     * Deletes the working copy but keeps the stored record.
     */
    boolean reset(int repoId);
}
