/*
 * Serves a Jira admin page for listing, creating, editing and deleting git repository records,
 * running git operations on them, and archiving the script home as ZIP files. Every GET, POST and
 * DELETE first runs checkLicense and checkAuth. A request parameter then selects a branch of a
 * switch. Most branches call repoService.initRepo with the request's id, so the shared service
 * holds the selected repo until its helper performs the operation. Each outcome is a GitMessage
 * passed to sendResponse. On success it stores the message in the session and redirects, and the
 * GET list and manage views read that attribute and then remove it, so each message is shown once.
 */
package it.torsavia.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.gson.JsonObject;

import it.torsavia.dto.Repo;
import it.torsavia.dto.RepoService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class ReposServlet extends HttpServlet {
	private static final Logger log = LoggerFactory.getLogger(ReposServlet.class);
	/**
	 * Classpath paths of Velocity templates handed to templateRenderer.render together with a
	 * per-call context map.
	 */
	private static final String LIST_TEMPLATE = "/templates/repos-crud/list.vm";
	private static final String NEW_TEMPLATE = "/templates/repos-crud/new.vm";
	private static final String EDIT_TEMPLATE = "/templates/repos-crud/edit.vm";
	private static final String MANAGE_TEMPLATE = "/templates/repos-crud/manage.vm";
	private static final String UNLICENSED_TEMPLATE = "/templates/repos-crud/unlicensed.vm";
	private static final String UNAUTHORIZED_TEMPLATE = "/templates/repos-crud/unauthorized.vm";
	private static final String TEST_TEMPLATE = "/templates/repos-crud/test.vm";
	private static final Map<String, Object> context = new HashMap<>();
	private final @ComponentImport PluginLicenseManager pluginLicenseManager;
	private final @ComponentImport TemplateRenderer templateRenderer;
	/**
	 * One instance serves every request, and it keeps the repo chosen by the latest initRepo call,
	 * which handlers and templates read back through getRepo and getHelper.
	 */
	private final RepoService repoService;
	private final @ComponentImport I18nResolver i18n;
	
	public ReposServlet(PluginLicenseManager pluginLicenseManager, TemplateRenderer templateRenderer, RepoService repoService, I18nResolver i18n) {
		this.pluginLicenseManager = pluginLicenseManager;
		this.repoService = repoService;
		this.templateRenderer = templateRenderer;
		this.i18n = i18n;
	}

	/**
	 * Renders one of the repository views, or streams or stores a ZIP, chosen by the actionType
	 * parameter.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		checkLicense(req, resp);
		// On false, checkAuth has already rendered the unauthorized page and closed the writer.
		if(!checkAuth(resp)) {
			return;
		}
		
		Map<String, Object> context = new HashMap<>();
				
		// Missing parameters become "", so a bare request falls to the default list view.
		String action  = Optional.ofNullable(req.getParameter("actionType")).orElse("");
		String rid 	   = Optional.ofNullable(req.getParameter("rid")).orElse("");
		String branch  = Optional.ofNullable(req.getParameter("branch")).orElse("");
		
		// Set before any template renders; the zip branch replaces it with application/zip.
		resp.setContentType("text/html;charset=utf-8");
		context.put("cpath", req.getContextPath());
		switch (action) {
		case "new":
			// the current action context is a new repository record
			// next we want to load up the create new repo template
			context.put("repoFolders", repoService.getAllFolders());
			templateRenderer.render(NEW_TEMPLATE, context, resp.getWriter());
			break;
		case "edit":
			// the current action context is modifying a repository
			// next we load up just the modification form and fill the form with data			
			repoService.initRepo(Integer.parseInt(rid), true);
			context.put("repoService", repoService);
			templateRenderer.render(EDIT_TEMPLATE, context, resp.getWriter());
			break;
		case "manage":
			// the current action context is repository management
			// load the repository management template and fill the necessary data
			repoService.initRepo(Integer.parseInt(rid), false);
			context.put("repoService", repoService);
			// Reads the message left by sendResponse before a redirect, then removes it so a
			// reload does not repeat it.
			context.put("gitMessage", req.getSession().getAttribute("gitMessage"));
			req.getSession().removeAttribute("gitMessage");
			templateRenderer.render(MANAGE_TEMPLATE, context, resp.getWriter());
			break;						
		case "zip":
			// the user requested a ZIP file download of the script home
			zipAndDownload(resp);
			break;
		case "backup":
			// the user requested to zip all the files and store them server-side in the
			// export folder
			zipAndBackup(req, resp);
			break;
		default:
			// the current action context is the list of registered repositories
			// we query the database and fill the template with a list of repositories
			List<Repo> repos = repoService.all();
			context.put("repos", repos);
			context.put("gitMessage", req.getSession().getAttribute("gitMessage"));
			context.put("repoService", repoService);
			req.getSession().removeAttribute("gitMessage");
			templateRenderer.render(LIST_TEMPLATE, context, resp.getWriter());
			break;
		}
	}
	
	/**
	 * Performs the mutating and git actions named by the action parameter, replying through
	 * sendResponse (or a 404 for unknown actions).
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		checkLicense(req, resp);
		if(!checkAuth(resp)) {
			return;
		}
		
		String action = Optional.ofNullable(req.getParameter("action")).orElse("");
		String branch = Optional.ofNullable(req.getParameter("branch")).orElse("");
		
		// The id defaults to 0 when absent, and a present but non-numeric id throws
		// NumberFormatException.
		int id = 0;
		if(req.getParameter("id") != null) {
			id = Integer.parseInt(Optional.ofNullable(req.getParameter("id")).orElse(""));
		}
				
		switch(action) {
		case "edit":
			repoService.initRepo(id, false);
			handleRepoEdit(req, resp);
			break;
		case "fetch":
			repoService.initRepo(id, false);
			handleFetchRemote(req, resp);
			break;
		case "clone":
			repoService.initRepo(id, true);
			handleRepoClone(req, resp);
			break;
		case "reset":
			repoService.initRepo(id, false);
			handleRepoReset(req, resp);
			break;
		// Creation is the only action that skips initRepo, because no record exists yet.
		case "new":
			handleRepoCreation(req, resp);
			break;
		case "pull":
			repoService.initRepo(id, false);
			handleRepoPull(req, resp, branch);
			break;
		case "fast_pull":
			repoService.initRepo(id, false);
			handleRepoFastPull(req, resp, branch);
			break;
		case "local_checkout":
			repoService.initRepo(id, false);
			handleLocalCheckout(req, resp, branch);
			break;
		case "remote_checkout_create":
			repoService.initRepo(id, false);
			handleRemoteCreateAndCheckout(req, resp, branch);
			break;
		case "generate_keypair":
			repoService.initRepo(id, true);
			handleKeyPair(req, resp);
			break;
		case "delete_local":
			repoService.initRepo(id, false);
			handleDeleteBranch(req, resp, branch, false);
			break;
		case "force_delete_local":
			repoService.initRepo(id, false);
			handleDeleteBranch(req, resp, branch, true);
			break;
		default:
			resp.sendError(404);
			break;
		}
		
	}
	
	/**
	 * Deletes the repo record whose id is given and answers with a JSON body such as
	 * {"result":"success","message":"..."} rather than a page.
	 */
	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		checkLicense(req, resp);
		if(!checkAuth(resp)) {
			return;
		}
		
		resp.setContentType("text/html;charset=utf-8");
		// A missing id makes parseInt throw NumberFormatException before anything is deleted.
		int repoId = Integer.parseInt(req.getParameter("id"));		
		// we finally remove the repository from the database 
		GitMessage gm = repoService.delete(repoId);
		
		JsonObject json = new JsonObject();
		json.addProperty("result", (gm.isSuccess() ? "success" : "error"));
		// String.valueOf turns a null message into the text "null" instead of omitting the
		// property.
		json.addProperty("message", String.valueOf(gm.getMessage()));
		resp.getWriter().print(json);
		resp.getWriter().close();
	}
	
	// hard reset of the current local branch
	private void handleRepoReset(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		GitMessage gm = repoService.getHelper().resetRepo();
 		// On success the "manage" target redirects to the manage view of the repo selected in
 		// doPost.
 		sendResponse(req, resp, gm, "manage", MANAGE_TEMPLATE);
	}
	
	// checkout an existing local branch
	private void handleLocalCheckout(HttpServletRequest req, HttpServletResponse resp, String branchName) throws IOException {
 		GitMessage gm = repoService.getHelper().checkoutBranch(branchName);
 		sendResponse(req, resp, gm, "manage", MANAGE_TEMPLATE);
	}
	
	// fetch all branches from remote repository
	private void handleFetchRemote(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		GitMessage gm = repoService.getHelper().fetchRemote();
 		sendResponse(req, resp, gm, "manage", MANAGE_TEMPLATE);
	}
	
	// creates a new branch in the local repo and checks it out
	private void handleRemoteCreateAndCheckout(HttpServletRequest req, HttpServletResponse resp, String branchName) throws IOException {
		GitMessage gm = repoService.getHelper().createBranchAndCheckout(branchName);
 		sendResponse(req, resp, gm, "manage", MANAGE_TEMPLATE);
	}
	
	// edits the current repository
	private void handleRepoEdit(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String url 					= req.getParameter("url");
		String username 			= req.getParameter("username");
		String password				= req.getParameter("password");
		String authMethod 			= req.getParameter("authMethod");
		
		if("2".equals(authMethod) && !url.startsWith("git")) {
			sendResponse(req, resp, new GitMessage(false,  i18n.getText("gitrunner.msg.edit.notmatch")), "edit", EDIT_TEMPLATE);
		}
		// perform edit on the database
		else if(repoService.update(repoService.getRepo().getID(), url, username, password, authMethod)) {
			// edit success
			sendResponse(req, resp, new GitMessage(true, i18n.getText("gitrunner.msg.edit.success")), "list", LIST_TEMPLATE);
		}
		// edit error
		else {
			// edit failed: show an error message on the edit form
			sendResponse(req, resp, new GitMessage(false, i18n.getText("gitrunner.msg.edit.error")), "edit", EDIT_TEMPLATE);	
		}

	}
	
	// Creates a new GitRepo entry on database
	private void handleRepoCreation(HttpServletRequest req, HttpServletResponse resp) throws IOException {		
		String url 					= req.getParameter("url");
		String username				= req.getParameter("username");
		String password 			= req.getParameter("password");
		String folder 				= req.getParameter("folder");
		String authMethod			= req.getParameter("authMethod");
		String action	     		= req.getParameter("action");
		// doPost only calls this when the action parameter is "new", so both choices resolve to
		// the list template and the "list" target.
		String template      		= action.equals("manage") ? MANAGE_TEMPLATE : LIST_TEMPLATE;
		String target        		= action.equals("manage") ? "manage" : "list";
		
		// repository URL
		if(!url.matches("((git|ssh|http(s)?)|(git@[\\w\\.]+))(:(//)?)([\\w\\.@\\:/\\-~]+)(\\.git)(/)?")) {
			sendResponse(req, resp, new GitMessage(false, i18n.getText("gitrunner.error.url_malformed")), "new", NEW_TEMPLATE);
			return;
		}
		
		// Letters and underscores only, with at least one character: "my_scripts" passes, while
		// "scripts2", "a/b" and "" fail.
		if(!folder.matches("^[A-Za-z_]+$")) {
			sendResponse(req, resp, new GitMessage(false, i18n.getText("gitrunner.error.folder_malformed")), "new", NEW_TEMPLATE);
			return;
		}
		
		if("2".equals(authMethod) && url.matches("^(http|https)://.*")) {
			sendResponse(req, resp, new GitMessage(false, i18n.getText("gitrunner.msg.edit.notmatch")), "new", NEW_TEMPLATE);
			return;
		}

		// create the new repo on database
		Repo repo = repoService.add(url, username, password, folder, authMethod);
		if("2".equals(authMethod)) {
			// generate a new keypair for the new repository
			repoService.generateKeyPair(repo.getID());
		}
		sendResponse(req, resp, new GitMessage(true, i18n.getText("gitrunner.helper.new.success")), target, template);

	}
	
	// clone a new repository
	private void handleRepoClone(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		GitMessage gm = repoService.getHelper().cloneRepository();
 		sendResponse(req, resp, gm, "manage", MANAGE_TEMPLATE);
	}
	
	// pull repository
	private void handleRepoPull(HttpServletRequest req, HttpServletResponse resp, String branchName) throws IOException {
		GitMessage gm = repoService.getHelper().pull(branchName);
		// The redirect target comes from the actionType parameter, so "list" returns to the list
		// and other values open that view for the repo. An absent actionType makes the string
		// switch in sendResponse throw NullPointerException.
		sendResponse(req, resp, gm, req.getParameter("actionType"), MANAGE_TEMPLATE);
	}
	
	// pull repository and go back to the list
	private void handleRepoFastPull(HttpServletRequest req, HttpServletResponse resp, String branchName) throws IOException {
		GitMessage gm = repoService.getHelper().pull(branchName);
		sendResponse(req, resp, gm, "list", LIST_TEMPLATE);
	}	
	
	/**
	 * Removes a local branch via the helper; force is true only for force_delete_local.
	 */
	private void handleDeleteBranch(HttpServletRequest req, HttpServletResponse resp, String branchName, Boolean force) throws IOException {
		GitMessage gm = repoService.getHelper().deleteLocalBranch(branchName, force);
		sendResponse(req, resp, gm, "manage", MANAGE_TEMPLATE);
	}
	
	// generate a new keypair for SSH based authentication
	private void handleKeyPair(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		GitMessage gm = repoService.getHelper().generateKeyPair();
		sendResponse(req, resp, gm, "manage", MANAGE_TEMPLATE);
	}

	// response handler
	private void sendResponse(HttpServletRequest req, HttpServletResponse resp, GitMessage gm, String action, String template) throws IOException {
		if(gm.isSuccess()) {
			// getSession(false) returns only an existing session and never creates one.
			HttpSession session = req.getSession(false);
			session.setAttribute("gitMessage", gm);
			// Both "list" and "fast_pull" lead to the plain list page; "unlicensed" reopens the
			// page with that actionType.
			switch (action) {
			case "list":
				resp.sendRedirect("gitrunner_repos");
				break;
			case "unlicensed":
				resp.sendRedirect("gitrunner_repos?actionType=unlicensed");
				break;
			case "fast_pull":
				resp.sendRedirect("gitrunner_repos");
				break;
			default:
				// For example, action "manage" with repo ID 7 gives
				// "gitrunner_repos?actionType=manage&rid=7". The redirect is relative to the
				// current servlet path.
				resp.sendRedirect("gitrunner_repos?actionType="+action+"&rid="+repoService.getRepo().getID());
				break;
			}
		}
		else {
			// On failure the page is rendered inline with no redirect. repoFolders feeds the new
			// form and repoService feeds the edit and manage forms, and the message lives only in
			// this response.
			Map<String, Object> context = new HashMap<>();
			context.put("repoFolders", repoService.getAllFolders());
			context.put("repoService", repoService);
			context.put("gitMessage", gm);
			context.put("cpath", req.getContextPath());
			templateRenderer.render(template, context, resp.getWriter());
		}
		// Runs on both paths, after the redirect or after the rendered page.
		resp.getWriter().close();
	}
	
	/**
	 * Streams every file under the script home to the client as
	 * gitrunner_<yyyy_MM_dd_HH_mm_ss>.zip.
	 */
	private void zipAndDownload(HttpServletResponse resp) throws IOException {
		DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    	Date date = new Date();
    	String today = dateFormat.format(date);
		resp.setContentType("application/zip");
	    resp.setHeader("Content-Disposition", "attachment; filename=gitrunner_" + today + ".zip");
		// Closing the ZipOutputStream writes the archive's central directory, and it also closes
		// the response stream.
		try(ZipOutputStream zs = new ZipOutputStream(resp.getOutputStream())){
			Path scriptHome = Paths.get(repoService.getScriptHome());
			// Only regular files become entries, so empty directories are absent from the archive.
			// Each entry name is relative to the script home, so <home>/a/b.groovy becomes
			// "a/b.groovy".
			Files.walk(scriptHome)
		  		.filter(path -> !Files.isDirectory(path))
				.forEach(path -> {
					ZipEntry zipEntry = new ZipEntry(scriptHome.relativize(path).toString());
					try {
						zs.putNextEntry(zipEntry);
						Files.copy(path, zs);
						zs.closeEntry();
					}catch (IOException e) {
						System.err.println(e);
						// forEach cannot throw checked exceptions, so the error is wrapped; it
						// escapes the method and stops the archive partway.
						throw new UncheckedIOException(e);
					}
				});
		}
	}

	/**
	 * Writes the same archive as zipAndDownload into Jira's export directory, then redirects to
	 * the list with a confirmation message.
	 */
	private void zipAndBackup(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    	Date date = new Date();
    	String today = dateFormat.format(date);
	    // createFile throws FileAlreadyExistsException if a backup with the same second-resolution
	    // timestamp already exists.
	    Path p = Files.createFile(Paths.get(repoService.getJiraHome().getExportDirectory() + "/git_runner_"+ today + ".zip"));
		try(ZipOutputStream zs = new ZipOutputStream(Files.newOutputStream(p))){
			Path scriptHome = Paths.get(repoService.getScriptHome());
			Files.walk(scriptHome)
		  		.filter(path -> !Files.isDirectory(path))
				.forEach(path -> {
					ZipEntry zipEntry = new ZipEntry(scriptHome.relativize(path).toString());
					try {
						zs.putNextEntry(zipEntry);
						Files.copy(path, zs);
						zs.closeEntry();
					}catch (IOException e) {
						System.err.println(e);
						throw new UncheckedIOException(e);
					}
				});
		}
		// Runs only if the walk completed, because any UncheckedIOException skips this redirect.
		sendResponse(req, resp, 
				new GitMessage(true,  i18n.getText("gitrunner.list.help.backup")),
				"list", LIST_TEMPLATE);
	}
		
	// renders the unauthorized template and returns false if the user is not an administrator
	private boolean checkAuth(HttpServletResponse resp) throws IOException {
		JiraAuthenticationContext jac = ComponentAccessor.getJiraAuthenticationContext();
		GlobalPermissionManager gpm = ComponentAccessor.getGlobalPermissionManager();
		// Only holders of Jira's global ADMINISTER permission may use any handler.
		if(!gpm.hasPermission(GlobalPermissionKey.ADMINISTER, jac.getLoggedInUser())) {
			Map<String, Object> context = new HashMap<>();
			context.put("error_text", i18n.getText("gitrunner.error.unauthorized"));
			templateRenderer.render(UNAUTHORIZED_TEMPLATE, context, resp.getWriter());
			resp.getWriter().close();
			return false;
		}	
		return true;
	}
	
	/**
	 * Check the validity of the selected plugin license and if the plugin
	 * is currently licensed 
	 * 
	 * @param req 	the HttpRequest object from doGet and doPost
	 * @param resp  the HttpResponse object from doGet and doPost
	 * @throws IOException
	 */
	private void checkLicense(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> context = new HashMap<>();
		// getLicense returns an Option; isDefined means some license is installed.
		if(pluginLicenseManager.getLicense().isDefined()) {
			PluginLicense license = pluginLicenseManager.getLicense().get();
			// plugin is licensed!
			if(license.getError().isDefined()) {
				// current license is not valid:
				// an error message with the reason is shown
				context.put("error_text", i18n.getText("gitrunner.error.license_expired"));
				context.put("error_reason", license.getError().get().name());
				templateRenderer.render(UNLICENSED_TEMPLATE, context, resp.getWriter());
				resp.getWriter().close();
			}
		}
		// client does not have any license
		else {
			// we render an unlicensed template to signal the user in a visual
			// way that they need to get a valid license to continue using the plugin
			context.put("error_text", i18n.getText("gitrunner.error.unlicensed"));
			context.put("error_reason", i18n.getText("gitrunner.error.unlicensed_reason"));
			templateRenderer.render(UNLICENSED_TEMPLATE, context, resp.getWriter());
			resp.getWriter().close();
		}
	}
}
