package wt.fv.uploadtocache;

public class CachedChapteredContentDescriptor extends CachedContentDescriptor {

	private static final long serialVersionUID = 1L;

	private String delegateName;
	private String[] chapterNames;
	private String[] retainedChapters;
	private long[] fileSizes;
	private String[] checksums;
	private String[] infos;

	public String getDelegateName() {
		return delegateName;
	}

	public void setDelegateName(String delegateName) {
		this.delegateName = delegateName;
	}

	public String[] getChapterNames() {
		return chapterNames;
	}

	public void setChapterNames(String[] chapterNames) {
		this.chapterNames = chapterNames;
	}

	public String[] getRetainedChapters() {
		return retainedChapters;
	}

	public void setRetainedChapters(String[] retainedChapters) {
		this.retainedChapters = retainedChapters;
	}

	public long[] getFileSizes() {
		return fileSizes;
	}

	public void setFileSizes(long[] fileSizes) {
		this.fileSizes = fileSizes;
	}

	public String[] getChecksums() {
		return checksums;
	}

	public void setChecksums(String[] checksums) {
		this.checksums = checksums;
	}

	public String[] getInfos() {
		return infos;
	}

	public void setInfos(String[] infos) {
		this.infos = infos;
	}
}
