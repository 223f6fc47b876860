package wt.inf.template;

public interface UploadBusinessXMLRequest extends UploadTemplateRequest {
}
