/*
 * Holds a server-sent tracker configuration with a single list of strings in upload_event.
 */
package com.quavatro.ingkee.tracker.model;

import com.wellara.core.network.model.BaseModel;

import java.util.List;

/**
 * 文件描述：返回服务器下发配置文件
 */
@Deprecated
public class TrackerConfigModel extends BaseModel {

    public List<String> upload_event;
}
