package wt.workflow.forum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import wt.fc.ResultProcessor;
import wt.util.WTException;

public class DiscussionResultProcessor implements ResultProcessor
{
	private final ResultProcessor resultProcessor;
	private final Set<DiscussionTopic> topics = new LinkedHashSet<DiscussionTopic>();
	private final HashMap<SubjectOfForum, ArrayList<DiscussionTopic>> result = new HashMap<SubjectOfForum, ArrayList<DiscussionTopic>>();
	private ArrayList filterCriteria;

	public DiscussionResultProcessor()
	{
		this(null);
	}

	public DiscussionResultProcessor(ResultProcessor resultProcessor)
	{
		this.resultProcessor = resultProcessor;
	}

	@Override
	public void addElement(Object element) throws WTException
	{
		if (element instanceof Object[]) {
			Object[] row = (Object[]) element;
			DiscussionTopic topic = (DiscussionTopic) row[0];
			if (filterCriteria != null && row.length > 1 && row[1] instanceof SubjectOfForum) {
				SubjectOfForum subject = (SubjectOfForum) row[1];
				ArrayList<DiscussionTopic> subjectTopics = result.get(subject);
				if (subjectTopics == null) {
					subjectTopics = new ArrayList<DiscussionTopic>();
					result.put(subject, subjectTopics);
				}
				subjectTopics.add(topic);
				return;
			}
			element = topic;
		}
		DiscussionTopic topic = (DiscussionTopic) element;
		if (topics.add(topic) && resultProcessor != null)
			resultProcessor.addElement(topic);
	}

	@Override
	public int size()
	{
		return topics.size();
	}

	public Set<DiscussionTopic> getTopics()
	{
		return topics;
	}

	public HashMap<SubjectOfForum, ArrayList<DiscussionTopic>> getResult()
	{
		return result;
	}

	public ResultProcessor getResultProcessor()
	{
		return resultProcessor;
	}

	public ArrayList getFilterCriteria()
	{
		return filterCriteria;
	}

	public void setFilterCriteria(ArrayList filterCriteria)
	{
		this.filterCriteria = filterCriteria;
	}
}
