package wt.clients.beans;

public interface AssociationsModel {
}
