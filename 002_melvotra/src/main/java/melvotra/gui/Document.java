package melvotra.gui;

/**
 * The data of an Application, made by Application.createDocument and shown by its Views.
 */
public interface Document
{
}
