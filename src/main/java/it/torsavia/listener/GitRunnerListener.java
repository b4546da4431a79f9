package it.torsavia.listener;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginUninstallingEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import it.torsavia.dto.Repo;
import it.torsavia.dto.RepoService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GitRunnerListener implements InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(GitRunnerListener.class);
    // this plugin's key, as atlassian-plugin.xml gives it
    private static final String PLUGIN_KEY = "it.torsavia.gitrunner";

    @JiraImport
    private final EventPublisher eventPublisher;

    @JiraImport
    private final PluginEventManager pluginEventManager;

    private final RepoService repoService;

    @Autowired
    public GitRunnerListener(EventPublisher eventPublisher, PluginEventManager pluginEventManager, RepoService repoService) {
        this.eventPublisher = eventPublisher;
        this.pluginEventManager = pluginEventManager;
        this.repoService = repoService;
    }

    /**
     * Called when the plugin has been enabled.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // register ourselves with the EventPublisher and, for the plugin events, the PluginEventManager
        eventPublisher.register(this);
        // Plugin lifecycle events such as PluginUninstallingEvent reach the @PluginEventListener
        // method only through the PluginEventManager, not through the EventPublisher.
        pluginEventManager.register(this);
    }

    /**
     * Called when the plugin is being disabled or removed.
     */
    @Override
    public void destroy() throws Exception {
        // unregister ourselves with the EventPublisher and the PluginEventManager
        eventPublisher.unregister(this);
        // Unregister from both so that a disabled instance no longer receives events.
        pluginEventManager.unregister(this);
    }

    /**
    * Called when a plugin is being uninstalled; when it is this one, deletes all stored repositories
    */
    @PluginEventListener
    public void onPluginUninstallingEvent(PluginUninstallingEvent event) {
        // This event arrives for every plugin being uninstalled, so without the key check removing
        // any other plugin would wipe this plugin's stored repositories.
        if (!PLUGIN_KEY.equals(event.getPlugin().getKey())) {
            return;
        }
        // Deletes one record at a time by ID, so a failure partway through leaves the remaining
        // repositories stored.
        List<Repo> repos = repoService.all();
        for(Repo r : repos){
            repoService.delete(r.getID());
        }
    }

}
