// Stand-in for the comparison host: an annotation of a page
package com.inet.pdfc.model;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.Date;

/**
 * An annotation with the properties of its PDF dictionary.
 */
public class AnnotationElement extends DrawableElement {

    /** The review states of the PDF specification; None when not set. */
    public enum STATE {
        Marked, Unmarked, Accepted, Rejected, Cancelled, Completed, None
    }

    /** The state models of the PDF specification. */
    public enum STATE_MODEL {
        Marked, Review
    }

    /** The action types of the PDF specification. */
    public enum ACTION_TYPE {
        GoTo, GoToR, GoToE, Launch, Thread, URI, Sound, Movie, Hide, Named, SubmitForm, ResetForm, ImportData, JavaScript,
        SetOCGState, Rendition, Trans, GoTo3DView
    }

    private String                 subtype;
    private String                 contents;
    private Color                  color;
    private double                 opacity = 1;
    private String                 author;
    private String                 subject;
    private Date                   creationDate;
    private STATE                  state   = STATE.None;
    private STATE_MODEL            stateModel;
    private int                    reviewID;
    private int                    replyToReviewID;
    private ACTION_TYPE            actionType;
    private String                 actionTarget;
    private AdditionalBoundsInfo[] additionalBounds;

    public AnnotationElement( int pageIndex, ElementID id ) {
        super( pageIndex, null, id );
    }

    @Override
    public ElementType getType() {
        return ElementType.Annotation;
    }

    public void setBounds( Rectangle2D bounds ) {
        this.bounds = bounds;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype( String subtype ) {
        this.subtype = subtype;
    }

    public String getContents() {
        return contents;
    }

    public void setContents( String contents ) {
        this.contents = contents;
    }

    public Color getColor() {
        return color;
    }

    public void setColor( Color color ) {
        this.color = color;
    }

    public double getOpacity() {
        return opacity;
    }

    public void setOpacity( double opacity ) {
        this.opacity = opacity;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor( String author ) {
        this.author = author;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject( String subject ) {
        this.subject = subject;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate( Date creationDate ) {
        this.creationDate = creationDate;
    }

    public STATE getState() {
        return state;
    }

    public void setState( STATE state ) {
        this.state = state;
    }

    public STATE_MODEL getStateModel() {
        return stateModel;
    }

    public void setStateModel( STATE_MODEL stateModel ) {
        this.stateModel = stateModel;
    }

    /** @return the object number of the annotation, -1 for a direct object */
    public int getReviewID() {
        return reviewID;
    }

    public void setReviewID( int reviewID ) {
        this.reviewID = reviewID;
    }

    /** @return the object number of the annotation this one replies to, or -1 */
    public int getReplyToReviewID() {
        return replyToReviewID;
    }

    public void setReplyToReviewID( int replyToReviewID ) {
        this.replyToReviewID = replyToReviewID;
    }

    public ACTION_TYPE getActionType() {
        return actionType;
    }

    public void setActionType( ACTION_TYPE actionType ) {
        this.actionType = actionType;
    }

    /** @return the target of the action, e.g. the URI, or null */
    public String getActionTarget() {
        return actionTarget;
    }

    public void setActionTarget( String actionTarget ) {
        this.actionTarget = actionTarget;
    }

    /** @return the further areas of the annotation, or null */
    public AdditionalBoundsInfo[] getAdditionalBounds() {
        return additionalBounds;
    }

    public void setAdditionalBounds( AdditionalBoundsInfo[] additionalBounds ) {
        this.additionalBounds = additionalBounds;
    }
}
