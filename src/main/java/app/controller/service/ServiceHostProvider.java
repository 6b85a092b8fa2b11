/*
 * Gives the service side access to host state: template identity, filter configuration, a message
 * Handler, connection status and package name.
 */
package app.controller.service;

import android.os.Handler;

import com.dalraria.entity.FilterConfig;
import com.dalraria.enums.ConnStatus;

public interface ServiceHostProvider {
    Integer getTemplateId();
    String getTemplateName();

    FilterConfig getFilterConfig();

    Handler getHandler();

    ConnStatus getConnStatus();

    String getPackageName();

}
