/*
 * Base for objects owned by a Mediator domain, passing update control and change notifications on
 * to it. Every method checks the domain reference first. With no domain set, the pause calls do
 * nothing and the query and event methods return false, so an object can be built, cloned or
 * edited before setDomain attaches it. Event methods hand objects to the collector returned by the
 * domain's getEvents and return its result.
 */
package melvotra.gui;

import java.util.Collection;

public class ADomainObject<T extends Mediator> implements IDomainObject<T>, Cloneable {

    /**
     * Transient, so Java serialization skips it. A deserialized object has no domain until
     * setDomain is called again.
     */
    private transient T d_domain;

    public T getDomain() {
        return d_domain;
    }

    public void setDomain(T m) {
        d_domain = m;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies fields shallowly, so without the reset below the copy would
            // share the original's domain.
            ADomainObject clone = (ADomainObject) super.clone();

            // a clone starts without an owning domain
            clone.d_domain = null;
            return clone;
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable; the assert flags it if assertions
            // are enabled.
            assert (false);
            return null;
        }
    }

    public boolean isListening() {
        if (d_domain != null) {
            return d_domain.isListening();
        }
        return false;
    }

    public void pauseUpdates() {
        if (d_domain != null) {
            d_domain.pauseUpdates();
        }
    }

    public void pauseUpdates(boolean listenToEvents) {
        if (d_domain != null) {
            d_domain.pauseUpdates(listenToEvents);
        }
    }

    public boolean resumeUpdates() {
        if (d_domain != null) {
            return d_domain.resumeUpdates();
        }
        return false;
    }

    public boolean willFireOnResume() {
        return d_domain != null ? d_domain.willFireOnResume() : false;
    }

    public boolean addedEvt(Object obj) {
        return d_domain != null ? d_domain.getEvents().added(obj) : false;
    }

    public boolean addedEvt(Object... objs) {
        return d_domain != null ? d_domain.getEvents().added(objs) : false;
    }

    public boolean addedEvt(Collection<?> objs) {
        return d_domain != null ? d_domain.getEvents().added(objs) : false;
    }

    public boolean removedEvt(Object obj) {
        return d_domain != null ? d_domain.getEvents().removed(obj) : false;
    }

    public boolean removedEvt(Object... objs) {
        return d_domain != null ? d_domain.getEvents().removed(objs) : false;
    }

    public boolean removedEvt(Collection<?> objs) {
        return d_domain != null ? d_domain.getEvents().removed(objs) : false;
    }

    /**
     * Reports this object itself as the changed one and passes the data on unchanged.
     */
    @SuppressWarnings("unchecked")
    public boolean changedEvt(Object... data) {
        return d_domain != null ? d_domain.getEvents().changed(this, data) : false;
    }

    public boolean changedEvt(IDomainObject<T> noti, Object... data) {
        return d_domain != null ? d_domain.getEvents().changed(noti, data) : false;
    }

    public boolean changedEvt(Collection<?> objs, Object... data) {
        return d_domain != null ? d_domain.getEvents().changed(objs, data) : false;
    }
}
