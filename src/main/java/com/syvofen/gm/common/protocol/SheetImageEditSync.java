package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Server &rarr; client: the reply to a sheet image edit. Success carries the
 * {@link #template} and the per-cell {@link #cellOpaqueShare}; rejection carries a
 * {@link #note} explaining why.
 */
public class SheetImageEditSync {
    public static final String TYPE = "SHEET_IMAGE_EDIT_SYNC";
    public static final String OK = "OK";
    public static final String REJECTED = "REJECTED";

    public String type = TYPE;
    /** {@code OK} for a successful edit, {@code REJECTED} otherwise. */
    public String status = OK;
    /** The server's reasoning &mdash; set on rejection. */
    public String note;
    /** The edited asset's id; null on rejection. */
    public String assetId;
    /** The compiled sheet template; null on rejection. */
    public MobTemplateView template;
    /** Opaque share per cell; index = cell. */
    public List<Double> cellOpaqueShare = new ArrayList<>();

    /**
     * A rejection leaves assetId and template null and cellOpaqueShare empty.
     */
    public static SheetImageEditSync rejected(String note) {
        SheetImageEditSync s = new SheetImageEditSync();
        s.status = REJECTED;
        s.note = note;
        return s;
    }

    /**
     * A null share list keeps the empty default, so an OK reply never carries a null list. status
     * stays at its OK default.
     */
    public static SheetImageEditSync ok(String assetId, MobTemplateView template, List<Double> cellOpaqueShare) {
        SheetImageEditSync s = new SheetImageEditSync();
        s.assetId = assetId;
        s.template = template;
        if (cellOpaqueShare != null) s.cellOpaqueShare = cellOpaqueShare;
        return s;
    }
}
