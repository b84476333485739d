package com.quavatro.ingkee.file.upload.model;

import com.wellara.core.network.model.BaseModel;

import java.util.List;

/**
 * The token response: one upload target per requested file.
 */
public class UploadUrlResultEntity extends BaseModel {

    /**
     * The class contract is one entry per requested file; check for null before indexing.
     */
    public List<UploadUrlEntity> response;
}
