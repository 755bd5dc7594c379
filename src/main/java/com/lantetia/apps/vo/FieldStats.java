/*
 * Builds report statistics for one form field from its settings JSON and its response answers. For
 * choice-like fields it first seeds a sorted frequency map with every choice id at zero; for
 * opinion scales it seeds every value from start to end. It then counts each answered value,
 * tracks min and max, and computes an average weighted by frequency. Paragraph answers and all
 * answer comments are turned into plain text. Answer lists are kept only for text-like fields.
 * merge folds this instance's answers and stats into another instance and returns that instance,
 * combining averages by answer count.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.form.FieldTypeEnum;
import com.lantetia.apps.util.CustomObjectMapper;
import com.atlassian.adf.Document;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldStats
{
	private static final Logger logger = LoggerFactory.getLogger(FieldStats.class);
	/**
	 * Only userStats is filled by the constructor; the reviewer, direct report and peer stats come
	 * through setters.
	 */
	private UserStats userStats;
	private UserStats reviewerStats;
	private UserStats directReportStats;
	private UserStats peersStats;
	private List<ResponseAnswerVo> userAnswers;
	private List<ResponseAnswerVo> reviewerAnswers;
	private List<ResponseAnswerVo> directReportAnswers;
	private List<ResponseAnswerVo> peersAnswers;
	/**
	 * Plain text of every non-blank answer comment, in answer order.
	 */
	private List<String> comments;
	
	public FieldStats()
	{
		
	}
	
	public FieldStats(FieldVo fieldVo, List<ResponseAnswerVo> responseAnswerVos)
	{
		// Starts as an empty object node, so if parsing fails the optional chains below see no
		// "en" entry.
		JsonNode settings = CustomObjectMapper.getMapper().createObjectNode();
		try
		{
			settings = CustomObjectMapper.getMapper().readTree(fieldVo.getSettings());
		}
		catch (IOException e)
		{
			logger.error("IOException in reading settings", e);
		}
		userStats = new UserStats();
		if(FieldTypeEnum.DROPDOWN.getType().equals(fieldVo.getType()) || FieldTypeEnum.MULTIPLE_CHOICE.getType().equals(fieldVo.getType()))
		{
			// If "en" or "choices" is missing, no choices are seeded.
			Optional.ofNullable(settings)
					.map(settingsJson -> settingsJson.get("en"))
					.map(en -> en.get("choices"))
					.map(choices -> choices.elements())
					.ifPresent(elements -> elements.forEachRemaining(choice -> {
						int choiceId = choice.get("id").asInt();
						// An id already in the map keeps its count, so a duplicate choice id in
						// settings does not add a second entry.
						Integer count = userStats.frequency.get(choiceId);
						if(count == null)
							count = 0;
						userStats.frequency.put(choiceId, count);
			}));
		}
		if(FieldTypeEnum.STAR_RATINGS.getType().equals(fieldVo.getType()))
		{
			Optional.ofNullable(settings)
			.map(settingsJson -> settingsJson.get("en"))
			.map(en -> en.get("choices"))
			.map(choices -> choices.elements())
			.orElse(null).forEachRemaining(choice -> {
				int choiceId = choice.get("id").asInt();
				Integer count = userStats.frequency.get(choiceId);
				if(count == null)
					count = 0;
				userStats.frequency.put(choiceId, count);
			});
		}
		// This type is matched by a literal string and reads the array under en.choice rather than
		// en.choices.
		if("YesNo".equals(fieldVo.getType()))
		{
			Optional.ofNullable(settings)
			.map(settingsJson -> settingsJson.get("en"))
			.map(en -> en.get("choice"))
			.map(choices -> choices.elements())
			.orElse(null).forEachRemaining(choice -> {
				int choiceId = choice.get("id").asInt();
				Integer count = userStats.frequency.get(choiceId);
				if(count == null)
					count = 0;
				userStats.frequency.put(choiceId, count);
			});
		}
		if(FieldTypeEnum.MULTIPLE_CHOICE.getType().equals(fieldVo.getType()) || FieldTypeEnum.CHECKBOX.getType().equals(fieldVo.getType()))
		{
			Optional.ofNullable(settings)
					.map(settingsJson -> settingsJson.get("en"))
					.map(en -> en.get("choices"))
					.map(choices -> choices.elements())
					.ifPresent(elements -> elements.forEachRemaining(choice -> {
						int choiceId = choice.get("id").asInt();
						Integer count = userStats.frequency.get(choiceId);
						if(count == null)
							count = 0;
						userStats.frequency.put(choiceId, count);
			}));
		}
		if(FieldTypeEnum.OPINION_SCALE.getType().equals(fieldVo.getType()))
		{
			JsonNode en = Optional.ofNullable(settings)
			.map(settingsJson -> settingsJson.get("en"))
			.orElse(null);
			// For example, start 1 and end 5 seed keys 1 through 5, each with a count of zero.
			int start = en.get("start").asInt();
			int end = en.get("end").asInt();
			IntStream.rangeClosed(start, end)
			.forEach(choiceId -> {
				Integer count = userStats.frequency.get(choiceId);
				if(count == null)
					count = 0;
					userStats.frequency.put(choiceId, count);
			});
		}
		// With a null answer list only the seeded zero counts are set; min, max, average and
		// comments are left untouched.
		if(responseAnswerVos != null)
		{
			if(FieldTypeEnum.PARAGRAPH_TEXT.getType().equals(fieldVo.getType()))
			{
				for(ResponseAnswerVo  responseAnswerVo : responseAnswerVos) 
				{
					try
					{
						if(responseAnswerVo != null && !StringUtils.isBlank(responseAnswerVo.getValue()))
						{
							// Answer values are overwritten in place with the document's plain
							// text, so the caller's ResponseAnswerVo objects change.
							Document doc = CustomObjectMapper.getMapper().readValue(responseAnswerVo.getValue(), Document.class);
							responseAnswerVo.setValue(doc.text());
						}
					} 
					catch (Exception e) 
					{
						logger.error("Exception in setting value", e);
					}
				}
			}
			List<String> commentList = new ArrayList<String>();
			for(ResponseAnswerVo  responseAnswerVo : responseAnswerVos) 
			{
				try
				{
					if(responseAnswerVo != null && !StringUtils.isBlank(responseAnswerVo.getComment()))
					{
						Document doc = CustomObjectMapper.getMapper().readValue(responseAnswerVo.getComment(), Document.class);
						commentList.add(doc.text());
					}
				} 
				catch (Exception e) 
				{
					logger.error("Exception in setting value", e);
				}
				// The same list object is set on each pass, so after the loop comments holds every
				// extracted comment.
				setComments(commentList);
			}
			this.setUserAnswers(responseAnswerVos);
			boolean isTextField = true;
			// Min starts at the largest seeded key and max at the smallest, so answers pull them
			// inward. With seeds 1..5, min starts at 5 and max at 1, and a single answer of 3
			// leaves both at 3. With no seeds both start at 0.
			userStats.min = userStats.frequency.size() == 0 ? 0 : userStats.frequency.lastKey(); 
			userStats.max = userStats.frequency.size() == 0 ? 0 : userStats.frequency.firstKey();
			for(ResponseAnswerVo responseAnswerVo : responseAnswerVos)
			{
				// Single-line text, paragraph text and date answers are not counted. Any counted
				// answer marks the field as non-text.
				if(!FieldTypeEnum.SINGLE_LINE_TEXT.getType().equals(fieldVo.getType()) && !FieldTypeEnum.PARAGRAPH_TEXT.getType().equals(fieldVo.getType()) && !FieldTypeEnum.DATE.getType().equals(fieldVo.getType()))
				{
					String value = responseAnswerVo.getValue();
					if(FieldTypeEnum.CHECKBOX.getType().equals(fieldVo.getType()))
					{
						// A checkbox value is a comma-separated list of choice ids, so "1,3" adds
						// one to key 1 and one to key 3. Empty and "null" tokens are skipped.
						if(value != null && StringUtils.isNotBlank(value))
						{
							List<String> answers = Arrays.asList(value.split(","));
							for(String answer : answers)
							{
								if(!answer.equals("null") && !answer.isEmpty())
								{
									Integer key = Integer.valueOf(answer);
									userStats.min = userStats.min > key ? key : userStats.min; 
									userStats.max = userStats.max < key ? key : userStats.max; 
									// The count is unboxed, so each checked id must already be a
									// seeded key.
									int count = userStats.frequency.get(key);
									userStats.frequency.put(key, count + 1);
								}	
							}
						}
					}
					else
					{
						// A blank value is counted under key 0, which then takes part in min, max
						// and the average.
						Integer key = 0;
						if(StringUtils.isNotBlank(value) && value != null)
						{
							key = Integer.valueOf(value);
						}
						userStats.min = userStats.min > key ? key : userStats.min; 
						userStats.max = userStats.max < key ? key : userStats.max; 
						Integer count = userStats.frequency.get(key);
						if(count == null)
							count = 0;
						userStats.frequency.put(key, count+1);
					}
					isTextField = false;
				}
			}
			// For example, frequencies {1:2, 3:1} give a weighted sum of 5 over 3 answers, so the
			// average is 5 divided by 3. With no counted answers, total is 0 and the average is
			// set to 0.
			int total = 0;
			for(Map.Entry<Integer, Integer> entry : userStats.frequency.entrySet())
			{
				userStats.average += (entry.getKey() * entry.getValue());
				total += entry.getValue();
			}
			userStats.average = total > 0 ? userStats.average/total : 0;
			// For fields with counted answers only the statistics are kept, so the raw answer
			// lists are dropped.
			if(!isTextField)
			{
				this.reviewerAnswers = null;
				this.userAnswers = null;
			}
		}
		// The field's report answers are cleared whatever path was taken above.
		fieldVo.setReportAnswers(null);
	}
	
	public UserStats getUserStats()
	{
		return userStats;
	}
	
	public void setUserStats(UserStats userStats)
	{
		this.userStats = userStats;
	}

	public List<ResponseAnswerVo> getUserAnswers()
	{
		return userAnswers;
	}

	public UserStats getDirectReportStats()
	{
		return directReportStats;
	}

	public void setDirectReportStats(UserStats directReportStats)
	{
		this.directReportStats = directReportStats;
	}

	public UserStats getPeersStats()
	{
		return peersStats;
	}

	public void setPeersStats(UserStats peersStats)
	{
		this.peersStats = peersStats;
	}

	public void setUserAnswers(List<ResponseAnswerVo> responseAnswers)
	{
		this.userAnswers = responseAnswers;
	}

	public UserStats getReviewerStats()
	{
		return reviewerStats;
	}

	public void setReviewerStats(UserStats reviewerStats)
	{
		this.reviewerStats = reviewerStats;
	}

	public List<ResponseAnswerVo> getReviewerAnswers()
	{
		return reviewerAnswers;
	}

	public void setReviewerAnswers(List<ResponseAnswerVo> reviewerAnswers)
	{
		this.reviewerAnswers = reviewerAnswers;
	}
	
	public List<ResponseAnswerVo> getDirectReportAnswers()
	{
		return directReportAnswers;
	}
	
	public List<String> getComments() 
	{
		return comments;
	}

	public void setComments(List<String> comments) 
	{
		this.comments = comments;
	}

	public void setDirectReportAnswers(List<ResponseAnswerVo> directReportAnswers)
	{
		this.directReportAnswers = directReportAnswers;
	}

	public List<ResponseAnswerVo> getPeersAnswers()
	{
		return peersAnswers;
	}

	public void setPeersAnswers(List<ResponseAnswerVo> peersAnswers)
	{
		this.peersAnswers = peersAnswers;
	}
	
	/**
	 * Changes and returns the argument, not this instance. This instance's answers are appended to
	 * the argument's lists, and its stats are combined into the argument's UserStats objects. Each
	 * pair is merged only when both sides are non-null; otherwise the argument's side stays as it
	 * was.
	 */
	public FieldStats merge(FieldStats stats)
	{
		if(this.reviewerAnswers != null && stats.reviewerAnswers != null)
		{
			stats.reviewerAnswers.addAll(this.reviewerAnswers);
		}
		if(this.userAnswers != null && stats.userAnswers != null)
		{
			stats.userAnswers.addAll(this.userAnswers);
		}
		if(this.directReportAnswers != null && stats.directReportAnswers != null)
		{
			stats.directReportAnswers.addAll(this.directReportAnswers);
		}
		if(this.peersAnswers != null && stats.peersAnswers != null)
		{
			stats.peersAnswers.addAll(this.peersAnswers);
		}
		if(this.userStats != null && stats.userStats != null)
		{
			mergeFieldStats(this.userStats, stats.userStats);
		}
		if(this.reviewerStats != null && stats.reviewerStats != null)
		{
			mergeFieldStats(this.reviewerStats, stats.reviewerStats);
		}
		if(this.directReportStats != null && stats.directReportStats != null)
		{
			mergeFieldStats(this.directReportStats, stats.directReportStats);
		}
		if(this.peersStats != null && stats.peersStats != null)
		{
			mergeFieldStats(this.peersStats, stats.peersStats);
		}
		return stats;
	}
	
	/**
	 * The new average is the mean of the two averages weighted by the answer counts in their
	 * frequency maps. For example, 2.0 over 1 answer merged with 4.0 over 9 answers gives 3.8. Min
	 * and max take the extremes of both sides.
	 */
	private void mergeFieldStats(UserStats current, UserStats next)
	{
		int currentCount = answerCount(current);
		int nextCount = answerCount(next);
		if(currentCount + nextCount > 0)
		{
			next.setAverage((current.getAverage() * currentCount + next.getAverage() * nextCount)/(currentCount + nextCount));
		}
		else
		{
			// When both frequency maps are empty or missing, the result is the plain mean of the
			// two averages.
			next.setAverage((current.getAverage() + next.getAverage())/2);
		}
		next.setMax(current.getMax() > next.getMax() ? current.getMax() : next.getMax());
		next.setMin(current.getMin() < next.getMin() ? current.getMin() : next.getMin());
		if(current.getFrequency() != null && next.getFrequency() != null)
		{
			next.mergeFrequencies(current.getFrequency(), next.getFrequency());
		}
	}
	
	/**
	 * Sums the counts in the frequency map; for example {1:2, 3:1} gives 3. A null map gives 0.
	 */
	private static int answerCount(UserStats stats)
	{
		int count = 0;
		if(stats.frequency != null)
		{
			for(Integer value : stats.frequency.values())
			{
				count += value;
			}
		}
		return count;
	}
}
